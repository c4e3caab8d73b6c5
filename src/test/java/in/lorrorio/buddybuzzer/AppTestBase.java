/*
 * Base for Robolectric tests of the app. Each test gets the application, AsyncTasks run on the
 * calling thread, and results posted to the main looper run only when idle() is called. The
 * helpers drive the login through Login and WebViewLogin, write the friend cache and starred
 * database rows, and build the service and a main screen bound to it. After each test the saved
 * state, the active Session and the bus's handlers and producers are cleared, and the site data
 * file is restored, so no test starts with another's state.
 */
package in.lorrorio.buddybuzzer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.squareup.otto.Bus;

import in.lorrorio.buddybuzzer.BusEvents.BusProvider;
import in.lorrorio.buddybuzzer.helper.database;
import in.lorrorio.buddybuzzer.model.list;

import io.github.fendalor.anarch.Session;
import io.github.fendalor.anarch.WebViewLogin;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part for the app's tests: requests run at once and their results arrive when
 * the main looper idles; the app's process-wide state is dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Seven friends, each a uid and a name. Thread urls are derived from the uid's last digit, so
     * 200002 maps to thread 5002.
     */
    protected static final String[][] FRIENDS = {
            {"200001", "Bob Baker"}, {"200002", "Cara Diaz"}, {"200003", "Dan Evans"},
            {"200004", "Eve Fox"}, {"200005", "Finn Gray"}, {"200006", "Gia Hill"}, {"200007", "Hal Irwin"}};
    protected Application app;

    @Before
    public void runRequestsAtOnce() {
        app = RuntimeEnvironment.getApplication();
        // With an inline executor, doInBackground finishes inside execute(), but onPostExecute
        // still waits for the main looper, which is why requests are followed by idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void dropProcessState() throws Exception {
        // Clears the singletons by reflection. Without this, a session or saved state left by one
        // test would make the next test start already logged in.
        setStatic(SavedStates.class, "savedState");
        setStatic(Session.class, "activeSession");
        // Otto keeps its subscribers in these maps. Emptying them drops the activities and
        // services registered by the finished test, so they get no later events.
        for (String name : new String[]{"handlersByType", "producersByType"}) {
            Field field = Bus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(BusProvider.getInstance())).clear();
        }
        // Restores the data file named by the standin.data property from its original copy,
        // because some tests rewrite it.
        Files.copy(Paths.get("stubs/facebook/site.txt"), Paths.get(System.getProperty("standin.data")),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in as a user does: I Agree, the button, then the web view's part played here.
     */
    protected Login logIn() throws IOException {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((CheckBox) login.findViewById(R.id.checkBox)).setChecked(true);
        login.findViewById(R.id.button1).performClick();
        // Login starts WebViewLogin for a result, and that intent carries the session url, so the
        // web screen built next loads the same url.
        ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
        WebViewLogin web = Robolectric.buildActivity(WebViewLogin.class, forResult.intent).setup().get();
        String cookie = signInCookie("ann@example.com", "secret");
        // Stores the cookie for both hosts, because Request sends whatever cookie CookieManager
        // holds for the url it reads.
        CookieManager.getInstance().setCookie("https://wwww.facebook.com/", cookie);
        CookieManager.getInstance().setCookie("https://m.facebook.com/", cookie);
        WebView view = web.findViewById(io.github.fendalor.anarch.R.id.loginfb);
        // Plays the web view finishing a page. With the cookie set, WebViewLogin finishes with
        // RESULT_OK, which the next lines hand back to Login.
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://wwww.facebook.com/");
        assertTrue(web.isFinishing());
        shadowOf(login).receiveResult(forResult.intent, shadowOf(web).getResultCode(), null);
        // Delivers the session's page read on the main looper, which opens the session if the page
        // yields an id and a name.
        idle();
        return login;
    }

    /**
     * Signs in at the stand-in's form, as the web view's user would, and gives the cookie it sets.
     */
    protected static String signInCookie(String email, String password) throws IOException {
        HttpURLConnection post = (HttpURLConnection) new URL("https://wwww.facebook.com/login").openConnection();
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(("email=" + email + "&pass=" + password).getBytes("UTF-8"));
        }
        String cookie = post.getHeaderField("Set-Cookie");
        post.getInputStream().close();
        // Keeps only the name=value part before the first ';' and drops attributes such as the
        // path. Gives null if the server set no cookie.
        return cookie == null ? null : cookie.split(";")[0];
    }

    /**
     * Writes the service's friend list cache and stars the given friends in its database.
     */
    protected void seedFriends(String... starred) throws Exception {
        cacheFriends(FRIENDS.length);
        database db = new database(app);
        for (String uid : starred) {
            list buddy = new list(null, uid);
            // The thread number is 5000 plus the uid's last digit, so 200001 gives 5001.
            buddy.setThreadUrl("https://m.facebook.com/messages/thread/" + (5000 + Integer.parseInt(uid) % 10));
            db.enList(buddy);
        }
    }

    /**
     * Writes the first count friends as the service's friend list cache.
     */
    protected void cacheFriends(int count) throws IOException {
        JSONArray cache = new JSONArray();
        // copyOf cuts FRIENDS down to count entries. Each entry becomes [uid, name, "offline",
        // picture url].
        for (String[] friend : java.util.Arrays.copyOf(FRIENDS, count))
            cache.put(new JSONArray().put(friend[0]).put(friend[1]).put("offline")
                    .put("https://fbcdn-profile-a.akamaihd.net/" + friend[0] + ".png"));
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "Friendslist.cache"))) {
            out.write(cache.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Builds the service for an intent the app sent, as the host would.
     */
    protected con_respond startService(Intent intent) {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(con_respond.class, intent).create().startCommand(0, 1).get();
    }

    /**
     * Opens the main screen, bound to the given running service.
     */
    protected MainActivity mainScreen(con_respond service) {
        // Registers this service's binder, so MainActivity's bindService connects to this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, con_respond.class),
                service.onBind(new Intent(app, con_respond.class)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Delivers the bind and any posted results before the caller inspects the screen.
        idle();
        return main;
    }

    protected static ListView page(MainActivity main, int position) {
        return main.frags.get(position).getListView();
    }
}
