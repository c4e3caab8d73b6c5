/*
 * Shows a settings screen whose four switches mirror flags held by SavedStates, and each switch
 * writes its change straight back through the matching setter, so the screen needs no save step.
 * Tapping the tone label opens the system ringtone picker with the stored tone preselected, and
 * onActivityResult stores the chosen URI and refreshes the label. Other rows log out the active
 * Session and hand control back to DispatchActivity, open a plain-text share chooser, or open a
 * mail compose view.
 */
package in.lorrorio.buddybuzzer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import io.github.fendalor.anarch.Session;

public class Setting extends AppCompatActivity{


	private TextView note;
	private RingtoneManager rman=new RingtoneManager(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
		setContentView(R.layout.setting);
		actionBar.setTitle("Settings");

		Switch monitoring  =(Switch) findViewById(R.id.toggleButton1);
		Switch beep        = (Switch) findViewById(R.id.toggleButton2);
		Switch vibrate     = (Switch) findViewById(R.id.toggleButton3);
		Switch ring        = (Switch) findViewById(R.id.toggleButton4);
		note               = (TextView) findViewById(R.id.textView4);
		// Declared final so the anonymous listeners below can capture it, and every listener
		// writes through this one instance.
		final SavedStates settings= SavedStates.getInstance(this);

		// Initial states are set before any listener is attached, so loading them does not call
		// the setters back.
		monitoring.setChecked(settings.isRegistered());
		beep.setChecked(settings.isBeepEnabled());
		vibrate.setChecked(settings.isVibrateEnabled());
		ring.setChecked(settings.isRingEnabled());

		// An empty stored tone shows "Default"; any other value is shown as the title that
		// RingtoneManager reports for the parsed URI.
		note.setText("".equals(settings.getRingTone())?"Default":
				rman.getRingtone(getBaseContext(),Uri.parse(settings.getRingTone())).getTitle(getBaseContext()));
		beep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override public void onCheckedChanged(CompoundButton button,boolean check) {
				settings.setBeepEnabled(check);
			}
		});
		vibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override public void onCheckedChanged(CompoundButton button,boolean check) {
				settings.setVibrateEnabled(check);
			}
		});

		ring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override public void onCheckedChanged(CompoundButton button,boolean check) {
				settings.setRingEnabled(check);
			}
		});

		monitoring.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override public void onCheckedChanged(CompoundButton button,boolean check) {
				settings.setRegistered(check);
			}
		});
		
		note.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent picker=new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				// The current tone is passed so the picker opens with it selected. Request code 0
				// is never checked in onActivityResult.
				picker.putExtra(rman.EXTRA_RINGTONE_EXISTING_URI,Uri.parse(settings.getRingTone()));
				startActivityForResult(picker,0);
			}
		});
		findViewById(R.id.logoutfb).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Logout runs only when a session exists, but the redispatch happens in either
				// case.
				Session fb=Session.getActiveSession();
				if(fb!=null)
					fb.logoutSession();
				DispatchActivity.reDispatch(Setting.this);

			}
		});

		findViewById(R.id.sharerow).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Never miss that someone on facebook again, try BuddyBuzzer. http://share.example/app");
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
		});

		findViewById(R.id.contactus).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@mail.example"));
				startActivity(i);
			}
		});

	}
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is acted on, so a cancelled picker leaves both the stored tone and the
		// label unchanged.
		switch (resultCode) {
			case RESULT_OK:
				Uri picked=data.getParcelableExtra(rman.EXTRA_RINGTONE_PICKED_URI);
				// A null picked URI keeps the old tone and only prompts the user to choose again.
				if(picked==null){
					toast("Select a ringtone");
				}else {
					// Mode 0 is private, and commit writes synchronously, so the value is stored
					// before the label is updated from the picked URI.
					SharedPreferences settings = getSharedPreferences("oxylabuddybuzzetting", 0);
					SharedPreferences.Editor editor = settings.edit();
					editor.putString(SavedStates.RING_TONE, picked.toString());
					editor.commit();
					note.setText(rman.getRingtone(getBaseContext(),picked).getTitle(getBaseContext()));
				}
				break;

			default:
				break;
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home is the up arrow enabled in onCreate; every other item goes to the superclass.
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void toast(CharSequence text){
		Toast.makeText(getApplicationContext() ,text, Toast.LENGTH_SHORT).show();
	}

}
