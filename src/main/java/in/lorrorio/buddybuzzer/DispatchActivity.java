package in.lorrorio.buddybuzzer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.github.fendalor.anarch.Session;

/**
 * Launcher: sends the user to Login without an open session, else to MainActivity.
 */
public class DispatchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        reDispatch(this);
    }

    /**
     * Starts the screen that fits the session state and finishes the caller.
     */
    public static void reDispatch(Activity activity) {
        FBSession.SessionStart(activity.getApplicationContext());
        Session session = Session.getActiveSession();
        activity.startActivity(new Intent(activity, session.isOpen() ? MainActivity.class : Login.class));
        activity.finish();
    }
}
