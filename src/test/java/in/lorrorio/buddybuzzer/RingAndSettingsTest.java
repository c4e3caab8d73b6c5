/*
 * Tests RingActivity and Setting on Robolectric shadows. Media info lets the ringtone play, the
 * AlarmManager shadow exposes the next scheduled alarm, and reflection reads the activity's
 * private Ringtone. ringScreen() seeds two friends with different last-seen times before building
 * the ring screen with window focus. The settings tests check what the switches and the tone
 * picker leave in SavedStates and in a newly built Setting.
 */
package in.lorrorio.buddybuzzer;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import in.lorrorio.buddybuzzer.helper.database;
import in.lorrorio.buddybuzzer.model.list;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ring screen and the settings.
 */
public class RingAndSettingsTest extends AppTestBase {
    private static final Uri TONE = Uri.parse("content://media/internal/audio/media/7");

    @Before
    public void installTones() {
        // Both the picked tone and the default ringtone get media info of 1000 ms duration and no
        // preparation delay, so Robolectric's media player shadow can prepare either. The ring
        // stream volume is set to 5 rather than zero.
        for (Uri tone : new Uri[]{TONE, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    private static Ringtone tone(RingActivity ring) throws Exception {
        // Reads the private field named ringtone; if that field is renamed, getDeclaredField
        // throws NoSuchFieldException.
        Field ringtone = RingActivity.class.getDeclaredField("ringtone");
        ringtone.setAccessible(true);
        return (Ringtone) ringtone.get(ring);
    }

    private RingActivity ringScreen() {
        database db = new database(app);
        db.enList(new list(null, "200001", "Bobby"));
        db.enList(new list(null, "200002", "Cara"));
        db.setLastseen("200001", db.getDateTime(0));
        // Cara was last seen 1000 * 60 * 10 = 600,000 ms, ten minutes, back, far enough that the
        // ring screen names only Bobby.
        db.setLastseen("200002", db.getDateTime(1000 * 60 * 10));
        return Robolectric.buildActivity(RingActivity.class).setup().windowFocusChanged(true).get();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void theRingScreenNamesFriendsSeenLatelyAndOpenDispatches() throws Exception {
        RingActivity ring = ringScreen();
        assertEquals("Bobby", ((TextView) ring.findViewById(R.id.textView1)).getText().toString());
        Ringtone tone = tone(ring);
        assertTrue(tone.isPlaying());
        ring.onWindowFocusChanged(false);
        // Focus is lost and regained once before the click, and pressing button1 still stops the
        // tone.
        ring.onWindowFocusChanged(true);

        ring.findViewById(R.id.button1).performClick();

        assertFalse(tone.isPlaying());
        assertEquals(Login.class.getName(), shadowOf(ring).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ring.isFinishing());
    }

    @Test
    public void snoozeAndAMinuteWithoutInputRingAgainInFiveMinutes() {
        RingActivity ring = ringScreen();
        ring.findViewById(R.id.button2).performClick();
        assertTrue(ring.isFinishing());
        assertEquals(RingActivity.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
        // Five minutes is 300,000 ms; the 299-second bound leaves a second for the time the test
        // itself takes.
        assertTrue(alarm().triggerAtTime - System.currentTimeMillis() > 299 * 1000);

        // A second screen is built and the snooze alarm cancelled, so the alarm read after the 60
        // seconds can only be one this unanswered screen set.
        RingActivity waiting = ringScreen();
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm().operation);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(waiting.isFinishing());
        assertEquals(RingActivity.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void switchesAreKeptInSavedStates() {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Each switch is toggled once; after that all four SavedStates flags read false.
        for (int id : new int[]{R.id.toggleButton1, R.id.toggleButton2, R.id.toggleButton3, R.id.toggleButton4})
            ((Switch) setting.findViewById(id)).toggle();

        SavedStates settings = SavedStates.getInstance(app);
        assertFalse(settings.isRegistered());
        assertFalse(settings.isBeepEnabled());
        assertFalse(settings.isVibrateEnabled());
        assertFalse(settings.isRingEnabled());
    }

    @Test
    public void thePickedToneIsShownPreselectedAndRung() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.textView4).performClick();
        Intent picker = shadowOf(setting).getNextStartedActivity();
        // The picker's reply is fed back as a result carrying TONE, and the title then shown on
        // textView4 is compared with a newly built Setting.
        shadowOf(setting).receiveResult(picker, Setting.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, TONE));
        String title = ((TextView) setting.findViewById(R.id.textView4)).getText().toString();

        Setting reopened = Robolectric.buildActivity(Setting.class).setup().get();
        assertEquals(title, ((TextView) reopened.findViewById(R.id.textView4)).getText().toString());
        reopened.findViewById(R.id.textView4).performClick();
        // Reopening the picker passes the saved tone as the existing URI so it starts preselected,
        // and a ring screen built afterwards plays that tone.
        assertEquals(TONE, shadowOf(reopened).getNextStartedActivity().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI));

        assertEquals(TONE, tone(ringScreen()).getUri());
    }
}
