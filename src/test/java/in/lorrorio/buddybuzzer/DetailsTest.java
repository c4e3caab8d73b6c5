/*
 * Tests of DetailsActivity, opened by clicking a friend's row on the first page of the main
 * screen. The screen saves the star, custom name and ring flag when paused, caches the picture,
 * and saves a star even when the service never answers. It refuses a sixth star with a prompt
 * dialog, opens the friend's message thread, and makes a running service poll a newly starred
 * friend.
 */
package in.lorrorio.buddybuzzer;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import in.lorrorio.buddybuzzer.helper.database;
import in.lorrorio.buddybuzzer.model.list;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A friend's details, opened from its row on the main screen.
 */
public class DetailsTest extends AppTestBase {

    /**
     * Each test sets this before calling details(), which binds the main screen to it.
     */
    private con_respond service;

    private ActivityController<DetailsActivity> details(String uid, boolean serviceAnswers) {
        MainActivity main = mainScreen(service);
        int row = 0;
        // Scans rows until the adapter item equals the uid, because the row order comes from the
        // service's list.
        while (!page(main, 0).getAdapter().getItem(row).equals(uid))
            row++;
        page(main, 0).performItemClick(null, row, row);
        // Declaring the service unbindable after the click but before DetailsActivity is built
        // makes that screen's own bind fail, covering a service that never answers.
        if (!serviceAnswers)
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, con_respond.class));
        Intent opened = shadowOf(main).getNextStartedActivity();
        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class, opened).setup();
        idle();
        return details;
    }

    @Test
    public void starNameAndRingAreSavedWhenLeavingAndThePictureIsCached() throws Exception {
        seedFriends();
        service = Robolectric.buildService(con_respond.class).create().get();
        ActivityController<DetailsActivity> details = details("200001", true);
        DetailsActivity screen = details.get();
        assertEquals("Bob Baker", ((EditText) screen.findViewById(R.id.namebox)).getHint().toString());

        screen.findViewById(R.id.star).performClick();
        ((EditText) screen.findViewById(R.id.namebox)).setText("Bobby");
        ((CheckBox) screen.findViewById(R.id.checkBox3)).setChecked(true);
        // Pausing is what writes the changes, so the database is read only after pause.
        details.pause();

        list saved = new database(app).getFromListById("200001");
        assertEquals("Bobby", saved.getIdn());
        assertTrue(saved.getRing());
        // The picture is cached under the same file name the app uses for uid 200001.
        assertTrue(new File(app.getFilesDir(), "\\imcache\\200001").length() > 0);
    }

    @Test
    public void aStarIsSavedWhenLeavingBeforeTheServiceAnswers() throws Exception {
        seedFriends();
        service = Robolectric.buildService(con_respond.class).create().get();
        ActivityController<DetailsActivity> details = details("200001", false);

        details.get().findViewById(R.id.star).performClick();
        details.pause();

        assertNotNull(new database(app).getFromListById("200001"));
    }

    @Test
    public void theSixthStarIsRefusedWithADialog() throws Exception {
        // Five friends are already starred, so starring a sixth must be refused.
        seedFriends("200002", "200003", "200004", "200005", "200006");
        service = Robolectric.buildService(con_respond.class).create().get();
        DetailsActivity screen = details("200001", true).get();

        screen.findViewById(R.id.star).performClick();
        idle();

        assertFalse(((CheckBox) screen.findViewById(R.id.checkBox1)).isChecked());
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("prompt"));
        // Pausing after the refusal must not save the friend, so no row exists for 200001.
        screen.onPause();
        assertNull(new database(app).getFromListById("200001"));
    }

    @Test
    public void chatOpensTheThread() throws Exception {
        seedFriends("200001");
        service = Robolectric.buildService(con_respond.class).create().get();
        DetailsActivity screen = details("200001", true).get();

        screen.findViewById(R.id.pop).performClick();

        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // 200001 maps to thread 5001 under seedFriends' last-digit rule.
        assertEquals("https://m.facebook.com/messages/thread/5001", chat.getDataString());
    }

    @Test
    public void aNewStarMakesTheRunningServicePollThatFriend() throws Exception {
        // Logs in first so that the started service can read the site and poll.
        logIn();
        seedFriends();
        service = startService(new Intent(app, con_respond.class));
        ActivityController<DetailsActivity> details = details("200002", true);

        details.get().findViewById(R.id.star).performClick();
        details.pause();
        // Lets the service's poll deliver its result before checking the stored thread url and the
        // status "active".
        idle();

        assertEquals("https://m.facebook.com/messages/thread/5002", new database(app).getFromListById("200002").getThreadUrl());
        assertEquals("active", service.getFullById("200002").get(2));
    }
}
