/*
 * Tests of the con_respond service against the site data. After login, a start with the activity
 * extra reads every friend page into the friend list, the cache file and the pictures. A starred
 * ring friend is polled through its thread, notified and rung, then shown as last seen once the
 * data marks them inactive. An interrupted load resumes from the saved page, and an unreachable
 * site shows an error on the main screen.
 */
package in.lorrorio.buddybuzzer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import in.lorrorio.buddybuzzer.helper.database;
import in.lorrorio.buddybuzzer.model.list;

import org.json.JSONArray;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The friend list, polling and alerts, against the Facebook stand-in.
 */
public class FacebookTest extends AppTestBase {

    private con_respond startedService() {
        // Starts with the "activity" extra set to true, then idles so that the service's page
        // reads are delivered before the test asserts.
        con_respond service = startService(new Intent(app, con_respond.class).putExtra("activity", true));
        idle();
        return service;
    }

    @Test
    public void everyFriendPageIsReadIntoOnlineNowTheCacheAndPictures() throws Exception {
        logIn();
        con_respond service = startedService();

        assertTrue(service.isReady());
        assertEquals(FRIENDS.length, service.getfriendList().size());
        File cache = new File(app.getFilesDir(), "Friendslist.cache");
        // The cache file holds one JSON array entry per friend, in the same shape cacheFriends
        // writes.
        assertEquals(FRIENDS.length, new JSONArray(new String(Files.readAllBytes(cache.toPath()), "UTF-8")).length());

        ListView online = page(mainScreen(service), 0);
        assertEquals(FRIENDS.length, online.getAdapter().getCount());
        assertEquals("Bob Baker", ((TextView) online.getChildAt(0).findViewById(R.id.titline)).getText().toString());
        assertTrue(new File(app.getFilesDir(), "\\imcache\\200001").length() > 0);
    }

    @Test
    public void aStarredFriendIsPolledThroughItsThreadAlertedAndThenLastSeen() throws Exception {
        logIn();
        seedFriends();
        database db = new database(app);
        list cara = new list(null, "200002");
        cara.setRing(true);
        db.enList(cara);

        con_respond service = startedService();

        // The row was added without a thread url, so the service found the url and stored it.
        assertEquals("https://m.facebook.com/messages/thread/5002", db.getFromListById("200002").getThreadUrl());
        assertEquals("active", service.getFullById("200002").get(2));
        assertTrue(db.getFromListById("200002").getLastSeen().length() > 0);
        Notification alert = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        // One ring friend online gives a count of 1 ahead of "people online".
        assertEquals("1 people online", shadowOf(alert).getContentTitle().toString());
        assertEquals("Cara Diaz", shadowOf(alert).getContentText().toString());
        assertEquals(RingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Rewrites the data file with the friend's line flipped from yes to no. The next scheduled
        // alarm's intent is then replayed as a second start, so the service polls again.
        Files.write(Paths.get(System.getProperty("standin.data")), new String(Files.readAllBytes(Paths.get("stubs/facebook/site.txt")), "UTF-8")
                .replace("Cara Diaz|5002|yes", "Cara Diaz|5002|no").getBytes("UTF-8"));
        PendingIntent alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
        service.onStartCommand(shadowOf(alarm).getSavedIntent(), 0, 2);
        idle();

        List<String> favourite = service.getFavs().get(0);
        assertEquals("200002", favourite.get(0));
        // Passing the value as the message shows it if the prefix check fails.
        assertTrue(favourite.get(2), favourite.get(2).startsWith("Last seen on "));
    }

    @Test
    public void anInterruptedLoadGoesOnFromItsPageWhileAStarredFriendOnALaterPageIsPolled() throws Exception {
        logIn();
        seedFriends("200007");
        // Only three friends are cached and the saved next page is 3, as if a load had stopped
        // there. The starred 200007 is not in the cache.
        cacheFriends(3);
        SavedStates.getInstance(app).setNextFriendlistPage(3);

        con_respond service = startedService();

        // All seven friends end up in the list, so loading went on from page 3.
        assertEquals(FRIENDS.length, service.getfriendList().size());
        // The starred friend is polled even though the load had not reached its page, and its
        // status comes back as offline.
        assertEquals("offline", service.getFullById("200007").get(2));
    }

    @Test
    public void anUnreachableSiteIsShownOnTheMainScreen() throws Exception {
        logIn();
        con_respond service = org.robolectric.Robolectric.buildService(con_respond.class).create().get();
        MainActivity main = mainScreen(service);
        String port = System.getProperty("https.proxyPort");
        // Pointing the HTTPS proxy port at 1 makes the service's connections fail. The finally
        // block restores the port for later tests.
        System.setProperty("https.proxyPort", "1");
        try {
            service.onStartCommand(new Intent(app, con_respond.class), 0, 1);
            idle();
        } finally {
            System.setProperty("https.proxyPort", port);
        }
        assertEquals("Unable to access facebook.com", ((TextView) main.findViewById(R.id.fname)).getText().toString());

        // After a pause and a new friend-list request, the message bar still shows the error.
        main.onPause();
        service.getfriendList();
        idle();
        assertEquals("Unable to access facebook.com", ((TextView) main.findViewById(R.id.fname)).getText().toString());
    }
}
