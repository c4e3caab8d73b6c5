/*
 * Lazily created singleton over one preferences file that holds the registration flag, the alert
 * toggles, a pending-notification flag and two page indices, so all callers share one in-memory
 * copy.
 */
package in.lorrorio.buddybuzzer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Process-wide cache of settings. Getters read fields, and each setter updates its field and
 * persists it with apply(), which writes asynchronously. The ring tone alone is read from the
 * preferences each time, since Setting stores it there under the same key.
 */
public class SavedStates {
    public static final String REGISTERED = "REGISTERED";
    public static final String RING_ENABLED = "RING_ENABLED";
    public static final String BEEP_ENABLED = "BEEP_ENABLED";
    public static final String VIBRATION_ENABLED = "VIBRATION_ENABLED";
    public static final String RING_TONE = "bam";
    public static final String FRIENDSLIST_INDEX = "FRIENDSLIST_INDEX";
    public static final String PENDING_NOTIFICATION = "PENDING_NOTIFICATION";
    public static final String WATCHLIST_INDEX = "WATCHLIST_INDEX";

    /**
     * Created on the first getInstance call; the context passed to later calls is ignored.
     */
    private static SavedStates savedState;
    private final SharedPreferences pref;
    private boolean registered;
    private boolean ringEnabled;
    private boolean beepEnabled;
    private boolean vibrateEnabled;
    private int nextFriendlistPage;
    private boolean pendingNotification;
    private int nextInWatchList;

    private SavedStates(Context _context){
        // Uses the application context, so the singleton does not hold the caller's context. The
        // file is the same one RingActivity reads the tone from.
        pref = _context.getApplicationContext().getSharedPreferences("oxylabuddybuzzetting", 0);
        // Every flag defaults to true except the pending notification. Indices start at 0.
        registered = pref.getBoolean(REGISTERED,true);
        ringEnabled = pref.getBoolean(RING_ENABLED,true);
        beepEnabled = pref.getBoolean(BEEP_ENABLED,true);
        vibrateEnabled = pref.getBoolean(VIBRATION_ENABLED,true);
        nextFriendlistPage = pref.getInt(FRIENDSLIST_INDEX, 0);
        nextInWatchList = pref.getInt(WATCHLIST_INDEX, 0);
        pendingNotification = pref.getBoolean(PENDING_NOTIFICATION,false);
    }

    public static SavedStates getInstance(Context _context){
        if(savedState==null){
            savedState = new SavedStates(_context);
        }
        return savedState;
    }

    public boolean isPendingNotification() {
        return pendingNotification;
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isRingEnabled() {
        return ringEnabled;
    }

    public boolean isBeepEnabled() {
        return beepEnabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public String getRingTone() {
        // Returns the empty string when no tone has been stored, while RingActivity falls back to
        // the default ringtone instead.
        return pref.getString(RING_TONE,"");
    }

    public int getNextFriendlistPage() {
        return nextFriendlistPage;
    }

    public int getNextInWatchList() {
        return nextInWatchList;
    }

    public void setPendingNotification(boolean pendingNotification) {
        // The field is updated before the asynchronous write, so getters see the new value at
        // once.
        this.pendingNotification = pendingNotification;
        pref.edit().putBoolean(PENDING_NOTIFICATION, pendingNotification).apply();
    }

    public void setRingTone(String ringTone) {
        pref.edit().putString(RING_TONE,ringTone).apply();
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
        pref.edit().putBoolean(VIBRATION_ENABLED,vibrateEnabled).apply();
    }

    public void setBeepEnabled(boolean beepEnabled) {
        this.beepEnabled = beepEnabled;
        pref.edit().putBoolean(BEEP_ENABLED,beepEnabled).apply();
    }

    public void setRingEnabled(boolean ringEnabled) {
        this.ringEnabled = ringEnabled;
        pref.edit().putBoolean(RING_ENABLED,ringEnabled).apply();
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
        pref.edit().putBoolean(REGISTERED,registered).apply();
    }

    /**
     * Stored as given, with no range check, unlike the watch list index.
     */
    public void setNextFriendlistPage(int nextFriendlistPage) {
        this.nextFriendlistPage = nextFriendlistPage;
        pref.edit().putInt(FRIENDSLIST_INDEX, nextFriendlistPage).apply();
    }

    public void moveNextInWatchList(int listSize) {
        // Advances by one and wraps through adjustNextInWatchList. For example, with size 3, index
        // 2 becomes 3 and then wraps to 0.
        this.nextInWatchList ++;
        adjustNextInWatchList(listSize);
    }

    public void adjustNextInWatchList(int listSize) {
        // Also fixes an index left past the end after the list shrinks: index 5 with size 4
        // becomes 0, and with size 0 any index becomes 0. The value is persisted whether or not it
        // changed.
        if (nextInWatchList >= listSize) {
            this.nextInWatchList = 0;
        }
        pref.edit().putInt(WATCHLIST_INDEX, nextInWatchList).apply();
    }
}
