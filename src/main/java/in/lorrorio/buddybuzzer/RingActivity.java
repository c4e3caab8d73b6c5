/*
 * Full-screen alert that wakes the device, appears over the lock screen, lists recently seen names
 * read from the database, and plays a ringtone with a short vibration when it gains focus. The
 * first button opens the app, showing an interstitial ad first if one is loaded, and the second
 * snoozes by scheduling this same intent again five minutes later. If no button is pressed, a
 * timer snoozes and closes the screen after one minute. onPause releases the wake lock, cancels
 * that timer and stops the tone.
 */
package in.lorrorio.buddybuzzer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import in.lorrorio.buddybuzzer.helper.database;
import in.lorrorio.buddybuzzer.model.list;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class RingActivity extends Activity implements View.OnClickListener {

    private Ringtone ringtone;
    private PowerManager.WakeLock wakeLock;
    private boolean isConnected;
    private HashMap full;
    private Handler handler;
    private Runnable autoSnoozeTask;
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on. It is acquired without a
        // timeout and released in onPause.
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "buzzering");
        wakeLock.acquire();

        // requestWindowFeature has to run before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.ring);
        final Button open = (Button) findViewById(R.id.button1);
        final Button dismiss = (Button) findViewById(R.id.button2);
        //Create a Handler Task to Autosnooze
        autoSnoozeTask = new Runnable() {
            @Override
            public void run() {
                // actions to do after 60 seconds
                if (ringtone != null) ringtone.stop();
                // After one minute the tone is stopped, a snooze is scheduled and the screen
                // closes.
                snooze();
                finish();

            }
        };
        handler = new Handler();
        // 1*60*1000 is 60000 ms; onPause removes this task, so leaving the screen cancels the
        // auto-snooze.
        handler.postDelayed(autoSnoozeTask,1*60*1000); //1 mins
        //Set listeners to Buttons
        open.setOnClickListener(this);
        dismiss.setOnClickListener(this);

        //Set fullnames
        database db = new database(getApplicationContext());

        ArrayList<list> seenLately = db.getSeenAfterList(db.getDateTime(300000));
        String sep ="";
        String names ="";
        for (list x : seenLately) {
            // Joins each entry's getIdn with newlines, with no leading separator; for entries A
            // and B the text is "A\nB", and an empty list leaves the view blank.
            names += sep+x.getIdn();
            sep ="\n";
        }
        ((TextView) findViewById(R.id.textView1))
                .setText(names);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.bbz_curtain));
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // After the ad is closed, a new ad is requested and the app is opened, so the open
                // path goes on after the ad.
                requestNewInterstitial();
                DispatchActivity.reDispatch(RingActivity.this);
            }
        });
        requestNewInterstitial();

    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // A tone that is still playing goes on, so regaining focus starts no second one.
        if (hasFocus && (ringtone == null || !ringtone.isPlaying())) {
            SharedPreferences settings = getSharedPreferences("oxylabuddybuzzetting", 0);
            String defvals = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
            // The tone comes from the ring tone setting and defaults to the system default ringtone.
            String toneurl = settings.getString(SavedStates.RING_TONE, defvals);
            ringtone = RingtoneManager.getRingtone(getApplicationContext(),
                    Uri.parse(toneurl));
            // The tone comes from a new Ringtone each time; the earlier one is not playing at this
            // point.
            ringtone.play();
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            // A single 500 ms vibration per tone start.
            v.vibrate(500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Release is only called while held, since releasing an unheld reference-counted wake lock
        // throws.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        handler.removeCallbacks(autoSnoozeTask); //Cancel auto snoozer
        if (ringtone != null && ringtone.isPlaying())
            ringtone.stop();
    }


    private void snooze() {

        Calendar cal = Calendar.getInstance();
        Intent intent = getIntent();
        // Request code 0 with the activity's own intent, so the snooze reopens this screen with
        // the same extras.
        PendingIntent pintent = PendingIntent.getActivity(this, 0, intent, 0);


// Schedule the alarm!
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // RTC_WAKEUP at now plus 300*1000 ms, which is five minutes, wakes the device for the
        // snooze.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis() + 300*1000, pintent);
    }


    @Override
    public void onDestroy() {
        if (ringtone != null && ringtone.isPlaying()) ringtone.stop();
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The tone stops before either button's action runs.
        ringtone.stop();
        switch (v.getId()) {
            case R.id.button1:
                // When an ad is loaded, opening the app is deferred to onAdClosed; otherwise it
                // happens at once.
                if(mInterstitialAd.isLoaded())mInterstitialAd.show();
                else
                    DispatchActivity.reDispatch(RingActivity.this);
                break; //open

            case R.id.button2:
                snooze();
                break; //snooze
        }
        // Both buttons close the screen after their action.
        finish();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        // Loads in the background; isLoaded in onClick reports whether it has finished.
        mInterstitialAd.loadAd(adRequest);
    }

}
