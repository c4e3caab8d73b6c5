/*
 * Full-screen login screen. onResume initializes the shared session through FBSession once and
 * keeps the active Session. The button works only when the agreement box is checked; it then opens
 * a new session whose callback re-dispatches through DispatchActivity once the session is open.
 * Activity results are forwarded to the session so its flow can finish. onPause finishes the
 * activity unless the button was pressed.
 */
package in.lorrorio.buddybuzzer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import io.github.fendalor.anarch.Session;

import java.util.Arrays;
import java.util.List;

public class Login extends Activity {
	private Session session;
	private static final List<String> PERMISSIONS = Arrays.asList("friends_online_presence","read_friendlists","read_mailbox");
	/**
	 * Set by the login button so the screen survives the pause caused by the login flow.
	 */
	protected boolean dontFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.loginp);
		Button button = (Button) findViewById(R.id.button1);

		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dontFinish=true;
				login();
			}
		});
	}
	@Override	public void onResume() {
		super.onResume();
		// The session is fetched only on the first resume and kept afterwards.
		if(session==null){
            FBSession.SessionStart(getApplicationContext());
            session=Session.getActiveSession();
		}
	}
	  public void login() {
		  CheckBox agree=(CheckBox) findViewById(R.id.checkBox);
		  if(agree.isChecked()){
			  session.openNewSession(this, new Session.StatusCallback() {
                @Override
                public void call(Session session) {
                    Log.w("debug","login callback");
                    // Callbacks for sessions that are not open do nothing.
                    if(session.isOpen()){
                        DispatchActivity.reDispatch(Login.this);
                        Log.v("debug", "finishing after mainactivity called");
                    }
                }
            });
		  }else{
			  Toast.makeText(this, "Click 'I Agree' to continue", Toast.LENGTH_LONG).show();
		  }
	  }
	
	  @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        Log.v("debug", "onactivityResult");
	    	super.onActivityResult(requestCode, resultCode, data);
            // The session needs these results to complete a flow started by openNewSession.
            session.onActivityResult(requestCode, resultCode, data);

	    }
	  
	  @Override
	  public void onPause(){
		  super.onPause();
		  // Leaving without pressing the button removes this screen from the back stack.
		  if(!dontFinish)
		  finish();
	  }
	 
	
}
