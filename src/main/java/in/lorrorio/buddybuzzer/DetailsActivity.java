/*
 * Shows one friend's picture, status and editing controls from the intent extras. The extras give
 * the name, uid, picture url and status text. The picture comes from a file cache under the app's
 * files dir that counts as fresh for one day, and the network refreshes it otherwise. The default
 * name comes from a one-time bind to con_respond. Listeners are set in onCreate before onResume
 * loads buddy and sets the checkboxes, so the star listener runs starChanged with the stored
 * state. onPause saves buddy with the star state, posts list-change events on the bus and drops
 * the large cached picture when the friend is not starred.
 */
package in.lorrorio.buddybuzzer;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.otto.Bus;

import in.lorrorio.buddybuzzer.BusEvents.BusProvider;
import in.lorrorio.buddybuzzer.BusEvents.DataListChangeEvent;
import in.lorrorio.buddybuzzer.BusEvents.UidFetchComplete;
import in.lorrorio.buddybuzzer.helper.database;
import in.lorrorio.buddybuzzer.model.list;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * Screen for one friend, keyed by the uid extra. starBox (the star) decides whether the friend is
 * kept in the stored list, nameBox holds a custom name and ringBox the ring setting. Edits go into
 * buddy and are written to the database in onPause.
 */
public class DetailsActivity extends ActionBarActivity {

	/**
	 * Opened in onCreate, read in onResume and starChanged, written and closed in onPause.
	 */
	private database db;
	private String name;
	private CheckBox starBox, ringBox;
	private EditText nameBox;
	private ImageView star, chat;
	private list buddy;
	private String uidString;
	private ArrayList<list> favourites;
     	/**
     	 * Status text shown under the picture; "active" in any letter case turns it green.
     	 */
     	private String stat;
	
   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
        setContentView(R.layout.dets);
        Intent inte = getIntent();
        db = new database(getApplicationContext());
        name = inte.getStringExtra("username");
        uidString = inte.getStringExtra("uid");
        String pic = inte.getStringExtra("pic");
        stat = inte.getStringExtra("stat");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        ImageView imageView = (ImageView) findViewById(R.id.imageView1);
        // The task takes the picture url first and the uid second.
        DownloadImageTask loader=new DownloadImageTask(imageView);
        loader.execute(pic,uidString);
        setTitle(name);

        starBox = (CheckBox) findViewById(R.id.checkBox1);
        nameBox = (EditText) findViewById(R.id.namebox);
        ringBox = (CheckBox) findViewById(R.id.checkBox3);
        star = (ImageView) findViewById(R.id.star);
        chat = (ImageView) findViewById(R.id.pop);
        TextView lastSeen=(TextView) findViewById(R.id.lastseen);
        lastSeen.setText(stat);
        if(stat.toLowerCase().equals("active")){
        	lastSeen.setTextColor(Color.GREEN);
        }
        // Toggling starBox also runs starChanged through its change listener.
        star.setOnClickListener(new OnClickListener(){ public void onClick(View v){ starBox.setChecked(!starBox.isChecked());}});
        // If the package named in the check is installed, a deep link built from uidString is
        // opened; otherwise the chat thread url stored on buddy is opened.
        chat.setOnClickListener(new OnClickListener(){ public void onClick(View v){
        	String url="";
        	try {
        		// Check if fb app is installed
				getPackageManager().getApplicationInfo("com.facebook.katana", 0);
				url = "fb://messaging/" + uidString;
			} catch (PackageManager.NameNotFoundException e) {
				//Oops! no facebook app, open chat popup instead...
				url = buddy.getThreadUrl();
			}
        	
        	Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(aIntent);
        }});
        
        starBox.setOnCheckedChangeListener( new OnCheckedChangeListener() {
        	   @Override 
        	   public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        		  starChanged();
     	   }
     	});
        
        // The name can be focused by touch only while starred; returning false lets the normal
        // touch handling (cursor, keyboard) go on.
        nameBox.setOnTouchListener( new OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
            	view.setFocusableInTouchMode(starBox.isChecked());
            	return false;
            }
         });
        // Every edit is copied straight into buddy, so onPause saves whatever the box holds.
        // onResume sets buddy before calling setText, so the stored name passes back into buddy.
        nameBox.addTextChangedListener(new TextWatcher(){
		    	public void afterTextChanged(Editable s) {
		          buddy.setIdn(s.toString());
		      }
		      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		      public void onTextChanged(CharSequence s, int start, int before, int count) {}
      	});
        // The ring flag is kept only in buddy until onPause saves it.
        ringBox.setOnCheckedChangeListener( new OnCheckedChangeListener(){
      	   @Override 
      	   public void onCheckedChanged(CompoundButton button, boolean isChecked) {
      		  buddy.setRing(isChecked);
   	   }
   	});
        
        // Read once per onCreate; starChanged uses its size for the friend limit.
        favourites = db.getFromList("*");
        data = new ArrayList<>();
        // The connection unbinds itself after the first answer, so the service is asked once per
        // onCreate.
        bindService(new Intent(this, con_respond.class), mConnection,Context.BIND_AUTO_CREATE);
   }
	/**
	 * Empty until the service answers. onPause reads index 1 when the custom name is empty and it
	 * holds at least two entries.
	 */
	private ArrayList<String> data;
	private ServiceConnection mConnection = new ServiceConnection() {
		// data is replaced by the service's full record for buddy's uname, and its second entry
		// becomes the name hint, visible whenever the custom name is empty.
		public void onServiceConnected(ComponentName className, IBinder binder) {
				// Bound to con_respond: cast the IBinder and get the service instance
				con_respond.MyBinder binding = (con_respond.MyBinder) binder;
				con_respond s = binding.getService();
				if (s != null) {
                    data = s.getFullById(buddy.getUname());
					nameBox.setHint(data.get(1));
					unbindService(this);
				}
		}
		public void onServiceDisconnected(ComponentName arg0) {
			// bind service unavailable
		}
	};
   /**
    * Reloaded on every resume. An unknown uid gets a new record holding only the uname, with the
    * star off. Setting starBox here runs starChanged.
    */
   public void onResume(){
   	super.onResume();
   	// Reread each time so edits saved by an earlier onPause show again.
   	buddy = db.getFromListById(uidString);
   	if (buddy != null) {	
			nameBox.setText(buddy.getIdn());
			ringBox.setChecked(buddy.getRing());
			// A stored friend has a non-null id, so the friend limit check in starChanged does not
			// block this.
			starBox.setChecked(true);
		}else{
			starBox.setChecked(false);
			buddy = new list(null);
	        buddy.setUname(uidString);
		}
		// Clears focus so the keyboard is not raised for the name on return.
		nameBox.clearFocus();
   }
   @Override
   public void onPause(){
	   super.onPause();
       // An empty custom name is replaced by the default name, once the service has given it, before saving.
       if(buddy.getIdn().length()==0 && data.size()>1){
           buddy.setIdn(data.get(1));
       }
	   // The star state decides whether the record is kept as a favourite.
	   db.enList(buddy, starBox.isChecked());
	   Bus b=BusProvider.getInstance();b.register(this);
	   // UidFetchComplete and DataListChangeEvent are posted after the write so listeners reading
	   // the database see the new record.
	   b.post(new UidFetchComplete());
	   b.post(new DataListChangeEvent());
	   db.closeDB();
	   // Unstarred friends keep no large cached picture.
	   if(!starBox.isChecked()){
		    File file = new File(getApplicationContext().getFilesDir(), "\\imcache\\"+uidString+"_big");
		    file.delete();
	   }
   }
   @Override
   public boolean onOptionsItemSelected( final MenuItem item ) {
   	boolean returnVal = true;
		// Only the action bar home arrow is handled here; it acts like the back key.
		switch( item.getItemId() ) {	        
	        case android.R.id.home:      /* Home button Callback(BackArrow)*/
	        			goHome();
	            break;
	        default:
	            returnVal = super.onOptionsItemSelected( item );
	            break;
		}
       return returnVal;	
   }
   
   private void goHome() {
	   onBackPressed();
   }
   /**
    * With favourites at 5 entries and a friend not yet stored, checking the star shows the limit
    * dialog and unchecks the box again. The second run takes the else branch with false and
    * disables the fields.
    */
   public void starChanged(){
     	boolean isChecked=starBox.isChecked();
     	// A friend not yet stored (null id) can't be starred once favourites holds more than 4
     	// entries. Unchecking here calls starChanged again with false.
     	if(isChecked && buddy.getId()==null && favourites.size()>4){
     		DialogFragment dialog = new FriendslistLimitPrompt();
     	    dialog.show(getSupportFragmentManager(), "prompt");
     	    starBox.setChecked(false);
     	}else{
	       // Star image and the name and ring controls all follow the star state.
	       star.setImageResource(isChecked?R.drawable.starred:R.drawable.star);
	       nameBox.setEnabled(isChecked);
	       ringBox.setEnabled(isChecked);
     	}
     }
    /**
     * A static nested fragment, so the framework can rebuild the dialog after a configuration
     * change; OK does nothing beyond dismissing.
     */
    public static class FriendslistLimitPrompt extends DialogFragment {
       @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
           // Use the Builder class for convenient dialog construction
           AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
           builder.setMessage("Buddybuzzer monitoring is limited to 5 friends at a time.")
                  .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int id) {

                      }
                  });
           return builder.create();
       }
   }
    
    /**
     * Loads the large picture: a cached file younger than 24 hours (86,400,000 ms) is used alone.
     * An older one is shown at once while a new copy is downloaded, saved and returned. For
     * example, a 3-hour-old file skips the network; a 30-hour-old one is displayed, then replaced.
     */
    private class DownloadImageTask extends AsyncTask <String, Void, Bitmap>{
         ImageView bmImage;

         String uid;
         public DownloadImageTask(ImageView bmImage) {
             this.bmImage = bmImage;
         }

         protected Bitmap doInBackground(String... usd) {
             uid=usd[1];
             // Picture urls arrive with "&amp;" escapes, which are turned back into "&" before
             // opening.
             String urldisplay = usd[0].replace("&amp;","&");
             Bitmap mIcon11=null;
             boolean netload=true;
             // The cache file is named from the activity's uidString.
             File file = new File(getApplicationContext().getFilesDir(), "\\imcache\\"+uidString);
               if (file.exists()) {
                   final Date lastModDate = new Date(file.lastModified());
                   final Date today = new Date();
                   if(today.getTime() - lastModDate.getTime()<24*60*60*1000){
                       netload = false;
                   }
                  try{
	                  FileInputStream in = new FileInputStream(file);
	                  mIcon11 = BitmapFactory.decodeStream(in);
	                  in.close();
	                  // A fresh copy is shown by onPostExecute; a stale one meanwhile, while it downloads.
	                  if (mIcon11 != null && netload) {
	                      final Bitmap cached = mIcon11;
	                      // doInBackground runs off the UI thread, so the stale image is handed to
	                      // the view through post.
	                      bmImage.post(new Runnable(){ public void run(){ bmImage.setImageBitmap(cached);}});
	                  }
                  }catch( Exception e ) { }
               }
             
             if(netload){
             try {
                  InputStream in1 = new java.net.URL(urldisplay).openStream();
                  mIcon11 = BitmapFactory.decodeStream(in1);
                  in1.close();
                  if(mIcon11!=null){
                     // The freshly downloaded picture overwrites the cache as JPEG at quality 90,
                     // which also resets the file's age.
                     file.createNewFile();
                     FileOutputStream out = new FileOutputStream(file);
                     try{
                        mIcon11.compress(Bitmap.CompressFormat.JPEG, 90, out);
                     }finally{
                        out.close();
                     }
                  }
             }catch (Exception e) {
                  // Any download or save failure returns null, leaving whatever image is already
                  // shown.
                  mIcon11=null;
             }
             }
             return mIcon11;
         }

         protected void onPostExecute(Bitmap result) {
         	if(result!=null)
         		bmImage.setImageBitmap(result);
         }
    }
}
