/*
 * Runs a background polling cycle that checks one favourite's presence per run and raises
 * notifications when favourites come online. Each start goes through initSequence, which needs an
 * open Session, reloads the friend list page by page when the cache is stale or a paging index is
 * still pending, polls the next favourite, and sets an alarm that restarts this service. The map
 * full holds one row per uid with uid, name, status and picture. That map is shared by the cache
 * file, the request callbacks and the getters used by bound clients. Remote results arrive in
 * ValuesHandler callbacks, and the work continues through Otto bus events.
 */
package in.lorrorio.buddybuzzer;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import in.lorrorio.buddybuzzer.BusEvents.BusProvider;
import in.lorrorio.buddybuzzer.BusEvents.DataListChangeEvent;
import in.lorrorio.buddybuzzer.BusEvents.FriendsListPageDoneEvent;
import in.lorrorio.buddybuzzer.BusEvents.UidFetchComplete;
import in.lorrorio.buddybuzzer.helper.database;
import in.lorrorio.buddybuzzer.model.list;

import io.github.fendalor.anarch.RegexValueMatchBuilder;
import io.github.fendalor.anarch.Request;
import io.github.fendalor.anarch.Session;
import io.github.fendalor.anarch.ValuesHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class con_respond extends Service {

	private static final List<String> PERMISSIONS = Arrays.asList("friends_online_presence","read_friendlists","read_mailbox");

	private Bus bus;
	public Session session;
	private database db;
	private ArrayList<list> favourites;
	private PendingIntent        pintent  ;
	private AlarmManager         alarm    ;
	private int			  statcode;
	private String		  statmsg ;
	private SavedStates          settings;
	public IBinder mBinder = new MyBinder();
	/**
	 * True while a client is bound. It overrides both the network check and the registration check
	 * in initSequence, and it keeps close_servicing from stopping the service.
	 */
	public boolean connected=false;
	 /**
	  * Each row holds, by index, 0 uid, 1 name, 2 status text and 3 picture URL. Slot 2 is
	  * overwritten with "offline", "active", "" or a last-seen sentence.
	  */
	 private HashMap<String, ArrayList<String>> full=new HashMap<String, ArrayList<String>>();
	 /**
	  * Set to false when the cache is missing, unreadable or too old, and initSequence then
	  * refetches the whole list.
	  */
	 private boolean cacheupdated=true;
	 /**
	  * Becomes true once the list is loaded from cache or after its last page, and is reset to
	  * false while a refetch runs.
	  */
	 private boolean ready=false;

	@Override  public void onCreate() {
		super.onCreate();

		db=new database(this.getApplicationContext());
		favourites=db.getFromList("*");


		FBSession.SessionStart(getApplicationContext());
		settings=SavedStates.getInstance(this);

		// full is still the fresh empty map at this point, so the cache is always tried on create.
		if(full==null || full.size()==0)
			ready=loadFromCache();
		bus=BusProvider.getInstance();
		// Registering subscribes uidFetchListener and FriendsListPageDoneEventListener, and
		// onDestroy unregisters them.
		bus.register(this);
	}

	@Override  public void  onStart(Intent intent,int startId ) {
		initSequence(intent);
	}

	@Override  public int  onStartCommand(Intent intent,int flags,int startId) {
		initSequence(intent);
		// Not sticky, so the system does not recreate the service after killing it. The alarm set
		// in initSequence is what brings it back.
		return START_NOT_STICKY;
	}
	
	public void notific(String title,String text,boolean sound){
		Intent intent= new Intent(this,MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent that opens
		// MainActivity.
		PendingIntent pIntent=PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder=
				new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text);
		mBuilder.setContentIntent(pIntent);
		mBuilder.setAutoCancel(true);
		mBuilder.setLights(0xFF0099FF,100, 1000);
		// Passing sound as false suppresses both beep and vibration whatever the settings say; the
		// lights are set in every case.
		if(settings.isBeepEnabled() && sound)
			mBuilder.setSound(alarmSound);
		if(settings.isVibrateEnabled() && sound)
			mBuilder.setVibrate(new long[]{100, 150,100,150});
		NotificationManager mNotifyMgr =(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Because the id is always 0, each call replaces the previous notification rather than
		// stacking a new one.
		mNotifyMgr.notify(0,mBuilder.build());
	}

	public void initSequence(Intent inte){
		// The net extra defaults to true, so an intent without it, such as the alarm's own, counts
		// as online.
		if(inte.getBooleanExtra("net",true) || connected){
			// Continues if monitoring is on, a client is bound, or the starter passed
			// activity=true.
			if(settings.isRegistered() || connected || inte.getBooleanExtra("activity",false)){
				
				session=Session.getActiveSession();
				
				if(session==null || !session.isOpen()){stopSelf();return;}
				// A non-zero next page means an earlier paging run did not finish, so loading
				// resumes from that page.
				if(!cacheupdated || settings.getNextFriendlistPage()!=0){
					ready=false;
					getFullList();
				}
				
				getStatusFromRemote();
				
				//set alarm to restart the service for the next status check
				Calendar cal=Calendar.getInstance();
				Intent intent=new Intent(this,con_respond.class   );
				pintent=PendingIntent.getService(this,0,intent,0 );
				alarm=(AlarmManager)getSystemService(ALARM_SERVICE);

				if(favourites.size()!=0)				
					alarm.set(AlarmManager.RTC_WAKEUP,cal.getTimeInMillis()+150/favourites.size()*1000,pintent );
			}else{
				stopSelf();
			}

		}else{
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		bus.unregister(this);
		db.closeDB();
	}

	protected void close_servicing(boolean checknet){
			// Does nothing while a client is bound. With checknet set, an active connection also
			// keeps the service running; otherwise the restart alarm is cancelled and the service
			// stops.
			if(!connected){
				if(checknet){
					ConnectivityManager cm=((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE));
					NetworkInfo netInfo   = cm.getActiveNetworkInfo();

					if(netInfo!=null && netInfo.isConnected() ){
						return;
					}
				}

				// alarm stays null until initSequence has reached the alarm step at least once.
				if(alarm!=null)
					alarm.cancel(pintent);
				stopSelf();
			}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		connected=true;
		return mBinder;
	}

	@Override public boolean onUnbind(Intent intent)
	{
		connected=false;
		return super.onUnbind(intent);
	}

	public ArrayList<String> getFullById(String uid){
		// Returns the live row held in full, so edits to it change the map; an unknown uid gives
		// null.
		return full.get(uid);
	}
	
	public boolean isReady(){
		return ready;
	}
	
	private void setTopMsg(int code,String message){
		Intent broadcast = new Intent();
        // The broadcast uses the STATUS_STANDARD action. Code 0 is sent after a poll, 1 on a fetch
        // failure and 2 for informational messages.
        broadcast.setAction(MainActivity.STATUS_STANDARD);
        broadcast.putExtra("code",code).putExtra("message",message);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
	}

    public ArrayList<List<String>> getfriendList(){
		if(full==null || full.size()<1){
			setTopMsg(2,"Full Friendlist not available");
			return new ArrayList<List<String>>();
		}
		else {
			// The new outer list holds the same row objects as full, so any change a caller makes
			// to a row shows up in the map.
			return new ArrayList<List<String>>(full.values());
		}
	}

	private void getStatusFromRemote(){
		if(favourites.size()==0){return;}
		// The stored watch index is adjusted with the list size, picks this run's favourite, and
		// is moved on before any request is sent.
		settings.adjustNextInWatchList(favourites.size());
		final list 			  current_friend;
		
		current_friend=favourites.get(settings.getNextInWatchList());
		settings.moveNextInWatchList(favourites.size());

		// Without a thread URL no status is fetched this run. UidFetchComplete reloads favourites and
		// retries.
		if(current_friend.getThreadUrl().equals("")){
			//Ask from remote if the thread url is missing
			getUidFromRemote(current_friend.getUname());
		}
		else {

			// Status starts as offline and is replaced by the captured word only when the
			// active-now marker appears in the page.
			RegexValueMatchBuilder matchBuilder = new RegexValueMatchBuilder()
					.pre_fill("status", "offline")
					.base_exp("<span class=\"[^\"]+\">(active) now</span>")
					.fill("status", 1).once();

			final Request request = new Request(matchBuilder, new ValuesHandler() {

				@Override
				public void onValuesLoaded(ArrayList<HashMap<String, String>> results) {
					String status="active";
					// No match means offline, and any match counts as active.
					if(results==null || results.size()==0){
						status="offline";
					}
					ArrayList<String> friend=full.get(current_friend.getUname());
					// A favourite not yet in the friend list has no entry to update.
					if(friend!=null){
						friend.set(2, status);
						bus.post(new DataListChangeEvent());
						updateLastSeen(friend,current_friend);
					}
					// Notifications are flushed only on a poll after which the stored watch index
					// reads 0.
					if(settings.getNextInWatchList()==0)
						makeSomeNoise();
						
					setTopMsg(0,"");
				}
			});
			request.setSession(Session.getActiveSession());
			request.makeRequest(current_friend.getThreadUrl());
		}

	}
	
	private void getUidFromRemote(final String username){
		// On a match the thread path is made absolute and saved to the favourite's database row,
		// and UidFetchComplete then triggers a reload and a retry. With no match the URL stays
		// empty, so the next run asks again.
		final list buddy=db.getFromListById(username);
		RegexValueMatchBuilder matchBuilder=
				new RegexValueMatchBuilder()
				.base_exp("/messages/thread/([^\"]+)")
				.fill("url",0)
				.once();
		final Request request=new Request(matchBuilder,new ValuesHandler(){
			@Override public void onValuesLoaded(ArrayList<HashMap<String,String>> results) {

				if(results!=null && results.size()>0){
						buddy.setThreadUrl("https://m.facebook.com"+results.get(0).get("url"));
						db.enList(buddy);
						bus.post(new UidFetchComplete());
				}
			}
		});
		request.setSession(Session.getActiveSession());
		request.makeRequest("https://m.facebook.com/"+username);

	}
	
	private void getFullList(){
		if(full.size()==0)
			loadFromCache();
		
		// Each match yields one friend. The picture URL and display name come from the image tag,
		// the uid from a link before that name, and the page index from the next-page link, which
		// defaults to "0" when absent.
		final RegexValueMatchBuilder matchBuilder=new RegexValueMatchBuilder()
		.pre_fill("status","offline")
		.base_exp("(https://fbcdn-profile[^\"]+)[^>]+alt=\"([^\"]+)")
		.fill("name",2)
		.fill("pic",1)
		.fill("uid","href=\"/([^\\?]+)?[^>]*>$2<",null)
		.fill_once("index", "/"+session.getId()+"\\?[^\"]+startindex=([0-9]+)", "0");
		final Request request=new Request(matchBuilder,new ValuesHandler(){
			@Override public void onValuesLoaded(ArrayList<HashMap<String,String>> results) {
				if(results==null || results.size()==0){
					setTopMsg(1,"Unable to access facebook.com");
					return;
				}

				// A stored index of 0 marks the last page as read, so
				// FriendsListPageDoneEventListener sets ready instead of fetching again.
				settings.setNextFriendlistPage(Integer.parseInt(results.get(0).get("index")));

				for(HashMap<String, String> result : results)
					if(result.get("uid")!=null){
						ArrayList<String> alist=new ArrayList<String>();
						alist.add(result.get("uid"));
						alist.add(result.get("name"));
						alist.add(result.get("status"));
						alist.add(result.get("pic"));
						full.put(result.get("uid"), alist);
					}
				// The cache is rewritten after every page, so an interrupted load still keeps the
				// pages already read.
				updateCache();
				bus.post(new FriendsListPageDoneEvent());//signaling loading
				if(!results.get(0).get("index").equals("0")){//update status to loading or not
		            Intent broadcast = new Intent();
		            broadcast.setAction(MainActivity.STATUS_LOADING_FRIENDSLIST);
		            broadcast.putExtra("code",2).putExtra("message","Loading friends list: "+results.get(0).get("index"));
		            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcast);
				}
			}
		});
		request.setSession(Session.getActiveSession());
		request.makeRequest("https://m.facebook.com/"+session.getId()+"?v=friends&mutual&startindex="+settings.getNextFriendlistPage());

	}

	@Subscribe
	public void uidFetchListener(UidFetchComplete val){
		// Favourites are reloaded so the newly stored thread URL is seen, and then the poll runs
		// again.
		favourites=db.getFromList("*");
		getStatusFromRemote();
	}
	
	@Subscribe
	public void FriendsListPageDoneEventListener(FriendsListPageDoneEvent val){
		if(settings.getNextFriendlistPage()==0)
			ready=true;
		else
			getFullList();
	}
	
	private void updateCache(){
		// Each row is stored as a JSON array inside one outer array, which is the shape
		// loadFromCache parses back.
		JSONArray jsonArray=new JSONArray(full.values());
		String st=jsonArray.toString();
		File file = new File(getApplicationContext().getFilesDir(), "Friendslist.cache");
		try {
			file.createNewFile();
			FileOutputStream out = openFileOutput(file.getName(), MODE_PRIVATE);
			out.write(st.getBytes());
			out.flush();
			out.close();
			cacheupdated=true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		
	}
	
	protected ArrayList<ArrayList<String>> cloneLists(ArrayList<List<String>> lists){
		ArrayList<ArrayList<String>> ret=new ArrayList<ArrayList<String>>();
		for(List<String> inner:lists)
			ret.add((ArrayList<String>)((ArrayList<String>) inner).clone());
		return ret;
	}

	@SuppressWarnings("deprecation")
	protected boolean loadFromCache(){
		File file = new File(getApplicationContext().getFilesDir(), "Friendslist.cache");
		Date lastModDate = new Date(file.lastModified());
		StringBuilder text = new StringBuilder();
		Date today=new Date();
        final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000L;
        // Whole days are counted with integer division, so a file counts as stale only once it is
        // at least two full days old. A missing file reports lastModified 0 and is therefore stale
        // too.
        if( (today.getTime()-lastModDate.getTime())/MILLIS_PER_DAY >1)
        	cacheupdated=false;
		try {
	    	
	    	BufferedReader br = new BufferedReader(new FileReader(file));  
	    	String line;

	    	while ((line = br.readLine()) != null) {
	    		text.append(line);
	    		text.append('\n');
	    	}
	    	br.close();
	   	} catch (IOException e) {
	    	// A missing or unreadable cache may stop the service when offline, and it forces a
	    	// full refetch.
	    	close_servicing(true);
	    	cacheupdated=false;
	    	return false;
		}
		try{
			JSONArray js=new JSONArray(text.toString());
			for(int i=0;i< js.length();i++){
				JSONArray jv=new JSONArray(js.get(i).toString());
				ArrayList<String> tmp=new ArrayList<String>();
				for(int j=0;j< jv.length();j++)
					tmp.add(jv.isNull(j) ? null : jv.get(j).toString());
				// Stored statuses are blanked first. Favourites then default to offline, and any
				// favourite seen within the last 150000 ms (150 s) is set to active.
				tmp.set(2,"");
				full.put(tmp.get(0), tmp);
			}
			//getting status from db
	    	// Favourites missing from a partly loaded cache are skipped.
	    	for(list x:favourites)
	    		if(full.get(x.getUname())!=null)
	    			full.get(x.getUname()).set(2,"offline");
	    	for(list x:db.getSeenAfterList(db.getDateTime(1000*150)))
	    		if(full.get(x.getUname())!=null)
	    			full.get(x.getUname()).set(2,"active");

			return true;
		} catch(JSONException e){
			close_servicing(true);
			// A corrupt cache is deleted so the next load starts fresh.
			file.delete();
	    	cacheupdated=false;
		}
    	return false;
	}
	
	private void updateLastSeen(ArrayList<String> friend,list current_friend){
		int LAST_SEEN_TIME=5;
		// The list is read before this favourite's last-seen time is stamped, so it reflects
		// sightings in the previous 5 * 60 * 1000 = 300000 ms.
		ArrayList<list> seenLately=db.getSeenAfterList(db.getDateTime(1000*60*LAST_SEEN_TIME));
		if(!friend.get(2).equals("offline")){
			db.setLastseen(friend.get(0),db.getDateTime(0));
			for(list each:seenLately)
				if(each.equals(current_friend))
					return;
			settings.setPendingNotification(true);
		}
	}
	
	private void makeSomeNoise(){
		// Runs only when updateLastSeen has flagged a fresh sighting, and the flag is cleared at
		// the end whether or not anything was shown.
		if(!settings.isPendingNotification())
			return;
		ArrayList<list> seenLately=db.getSeenAfterList(db.getDateTime(1000*60*5));
		boolean mayRing=false;
		String names = "";
		String join  = "";
		for(list each:seenLately){
			// Names are prepended, so list order A, B yields "B,A". A friend not in the friend list
			// falls back to its uid.
			ArrayList<String> known=full.get(each.getUname());
			names=each.getIdn(known==null?each.getUname():known.get(1))+join+names;
			join =",";
			if(each.getRing())
				mayRing=true;
		}

		// The ring screen opens only when a recently seen favourite allows ringing, ringing is
		// enabled in settings, and the phone is idle.
		if(mayRing && settings.isRingEnabled()){
			TelephonyManager tp = (TelephonyManager)getBaseContext().getSystemService(TELEPHONY_SERVICE);
			if(tp.getCallState()==TelephonyManager.CALL_STATE_IDLE){
				Intent i=new Intent(getApplicationContext(), RingActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
			}
		}
		if(seenLately.size()>0){
			// The title counts everyone seen in the last 5 minutes, not only the newcomers.
			notific(seenLately.size()+" people online",names,true);
			setTopMsg(2,names);
		}
		settings.setPendingNotification(false);
	}

	//favourite stuff

	public ArrayList<List<String>> getFavs(){
		// Returns null while full is empty, and a single placeholder row when there are no
		// favourites. Otherwise it returns the rows of favourites found in full, in database
		// order.
		ArrayList<List<String>> pass=new ArrayList<List<String>>();
		List<String> tmp;
		if(full!=null && full.size()>0){
			favourites=db.getFromList("*");
			if(favourites.size()==0){
				pass.add( new ArrayList<String>(){{ add("title");add("Add friends to favourites");add("Use the search button above");}});
				return pass;
			}
			for(list favourite:favourites)
				if((tmp=full.get(favourite.getUname()))!=null){
					// For a non-active row, the stored yyyy-MM-dd HH:mm:ss value is reformatted as
					// hh:mm a, dd/MM/y into slot 2 of the shared row. An unparseable value leaves
					// slot 2 unchanged.
					if(!tmp.get(2).equals("active")){
						SimpleDateFormat dateFormat = new SimpleDateFormat(
							      "yyyy-MM-dd HH:mm:ss",Locale.getDefault());
							Date last;
							try {
								last = dateFormat.parse(favourite.getLastSeen());
								SimpleDateFormat redate=new SimpleDateFormat("hh:mm a, dd/MM/y",Locale.getDefault());
							    String lstring="Last seen on "+redate.format(last);
							    tmp.set(2, lstring);
							} catch (ParseException e) {}    
					}
					pass.add(tmp);
				}
		}else{
			pass=null;
		}
		return pass;
	}
	/**
	 * Lets a bound client in this process reach the service instance directly through getService.
	 */
	public class MyBinder extends Binder {
		con_respond getService() {
			return con_respond.this;
		}
	}
}
