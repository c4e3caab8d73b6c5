package io.github.fendalor.anarch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A web login kept across processes. The login screen signs the user in at the session url; the
 * session then reads that url with the web view's cookies and is open once the match builder
 * yields the user's "id" and "name".
 */
public class Session {

    public static final String EXTRA_URL = "url";
    private static final int LOGIN_REQUEST = 0xfb;
    private static final String OPEN = "open", ID = "id", NAME = "name";
    private static Session activeSession;

    private final SharedPreferences pref;
    private final String url;
    private final MatchBuilder matchBuilder;
    private final ValuesHandler userHandler;
    private StatusCallback callback;

    /**
     * Told of every change of the session's state.
     */
    public interface StatusCallback {
        void call(Session session);
    }

    private Session(Context context, String url, MatchBuilder matchBuilder, ValuesHandler userHandler) {
        this.pref = context.getSharedPreferences("anarch_session", Context.MODE_PRIVATE);
        this.url = url;
        this.matchBuilder = matchBuilder;
        this.userHandler = userHandler;
    }

    /**
     * Sets up the active session; userHandler, when given, is told the user's values once loaded.
     */
    public static void initialize(Context context, String url, MatchBuilder matchBuilder, ValuesHandler userHandler) {
        activeSession = new Session(context, url, matchBuilder, userHandler);
    }

    public static boolean isInitialized() {
        return activeSession != null;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public boolean isOpen() {
        return pref.getBoolean(OPEN, false);
    }

    public String getId() {
        return pref.getString(ID, null);
    }

    /**
     * Opens the login screen; its result goes through onActivityResult and then to callback.
     */
    public void openNewSession(Activity activity, StatusCallback callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent(activity, WebViewLogin.class).putExtra(EXTRA_URL, url), LOGIN_REQUEST);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST)
            return;
        Request request = new Request(matchBuilder, new ValuesHandler() {
            @Override
            public void onValuesLoaded(ArrayList<HashMap<String, String>> userProperties) {
                if (userProperties != null && userProperties.size() > 0
                        && userProperties.get(0).get(ID) != null && userProperties.get(0).get(NAME) != null) {
                    pref.edit().putBoolean(OPEN, true).putString(ID, userProperties.get(0).get(ID))
                            .putString(NAME, userProperties.get(0).get(NAME)).commit();
                    if (userHandler != null)
                        userHandler.onValuesLoaded(userProperties);
                }
                callback.call(Session.this);
            }
        });
        request.setSession(this);
        request.makeRequest(url);
    }

    /**
     * Closes the session and drops the web view's cookies.
     */
    public void logoutSession() {
        pref.edit().clear().commit();
        CookieManager.getInstance().removeAllCookies(null);
    }
}
