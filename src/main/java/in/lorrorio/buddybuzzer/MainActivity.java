/*
 * Shows a two-page swipe view of list fragments whose data comes from a bound background service,
 * with a coloured status strip above it. onResume builds a fresh pager adapter, registers on the
 * event bus and a local broadcast receiver, starts the service if it is not running, and binds to
 * it. Once the binding connects, refreshPage asks both page fragments to reload. Search focus and
 * query changes filter the service's friend list into mainArrayList, set stoprefresh and lock the
 * pager on page 0. Status messages from broadcasts or bus events all go through setTopmsg, and
 * onPause undoes the registrations and sends the network state to the service.
 */
package in.lorrorio.buddybuzzer;

import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import extras.pager;

import in.lorrorio.buddybuzzer.BusEvents.BusProvider;
import in.lorrorio.buddybuzzer.BusEvents.DataListChangeEvent;
import in.lorrorio.buddybuzzer.BusEvents.ServiceStatusUpdateListener;

import io.github.fendalor.anarch.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Both action strings are added to the receiver's filter in onResume; only the loading action
     * also shows the progress bar.
     */
    public static final String STATUS_LOADING_FRIENDSLIST = "LOADING_FRIENDSLIST";
    public static final String STATUS_STANDARD = "STANDARD";
    private static final List<String> PERMISSIONS = Arrays.asList("friends_online_presence","read_friendlists","read_mailbox");
    SectionsPagerAdapter mSectionsPagerAdapter;
    pager mViewPager;
    protected con_respond service;
    /**
     * Set true when search focus is gained with a list or a filter is applied, and false when
     * focus leaves the search view.
     */
    protected boolean stoprefresh = false;
    /**
     * Prefilled with two nulls so getItem can call set(0) and set(1) without an index error, and
     * so updateview skips a page whose fragment has not been created yet.
     */
    protected ArrayList<ListviewFrag> frags = new ArrayList<ListviewFrag>() {{add(null);add(null);}};
    protected ArrayList<List<String>> mainArrayList;
    /**
     * Filled elsewhere, and emptied in onTrimMemory once the UI is hidden.
     */
    protected LruCache<String, Bitmap> mMemoryCache;
    public boolean frag_removed;
    private Handler topmsgclear_handler;
    private Runnable clearTopmsgTask;
    private Session session;
    private Menu menu_ref;
    private SearchView searchView;
    private Bus bus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.themeblue)));
        // State 2 shows the yellow strip and clears it after 5 seconds; if the device is offline,
        // setTopmsg replaces it with the red no-network message.
        setTopmsg(2, "Loading friends list: ");

        session = Session.getActiveSession();

        //Initializing Cache
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Both values are in kilobytes, matching sizeOf below; for example, a 65536 KB heap limit
        // gives a cache of 8192 KB.
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        // Setting pager
        mViewPager = (pager) findViewById(R.id.pager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                                               @Override
                                               public void onPageSelected(int position) {
                                                   // Relies on menu_ref having been set by
                                                   // onCreateOptionsMenu. Page 0 shows the plain star
                                                   // and page 1 the filled one, and the home button is
                                                   // enabled only off page 0.
                                                   menu_ref.findItem(R.id.favs).setIcon((position == 0) ? R.drawable.star : R.drawable.starred);
                                                   getSupportActionBar().setHomeButtonEnabled((position != 0));
                                               }

                                               @Override
                                               public void onPageScrolled(int arg0, float arg1, int arg2) {

                                               }

                                               @Override
                                               public void onPageScrollStateChanged(int arg0) {

                                               }
                                           }
        );


        //loading advertize
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();


        mAdView.loadAd(adRequest);

    }

    @Override
    public void onBackPressed() {
        // Back on the details page returns to the first page instead of leaving the activity.
        if (mViewPager.getCurrentItem() == 1) {
            mViewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    BroadcastReceiver statusMessagereceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(STATUS_LOADING_FRIENDSLIST)) {
                    showProgressBar();
                }
                // A missing code extra reads as 0, which setTopmsg treats as the default case and
                // hides the strip, unless the device is offline.
                setTopmsg(intent.getIntExtra("code", 0), intent.getStringExtra("message"));

            }
        }
    }; //statusMessage Reciever

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so each resume starts with a new adapter on the pager.
        fragreset();
        bus = BusProvider.getInstance();
        // Registered here and unregistered in onPause, so bus events only arrive while the
        // activity is in the foreground.
        bus.register(this);
        //register the status msg broadcaster, unregistered in onPause
        IntentFilter filt = new IntentFilter();
        filt.addAction(STATUS_LOADING_FRIENDSLIST);
        filt.addAction(STATUS_STANDARD);
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(statusMessagereceiver, filt);

        //Binding to the Connector Service
        if (!isMyServiceRunning())
            startService(new Intent(getBaseContext(), con_respond.class).putExtra("activity",true));
        Intent serviceintent = new Intent(this, con_respond.class);
        // BIND_AUTO_CREATE creates the service if needed; the result arrives later in mConnection.
        bindService(serviceintent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(statusMessagereceiver);

        //Unbind from the service, also while its connection is still pending
        unbindService(mConnection);

        //Hand the current network state to the service
        Intent intent = new Intent(this, con_respond.class);
        // The service is started again with the "net" extra holding isOnline at the moment of
        // pausing.
        intent.putExtra("net",isOnline());
        startService(intent);
    }

    //ServiceConnection
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                                       IBinder ibinder) {
            // Pages are refreshed once the service arrives, since their data comes from the service.
            service = ((con_respond.MyBinder) ibinder).getService();
            // The service reference is stored before refreshPage, so any reload triggered here
            // already sees the bound service.
            if (service != null) refreshPage();

        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Cleared so that the search listeners, which all check service for null, stop
            // filtering.
            service = null;

        }
    };

    //Replacing data
    public void refreshPage() {
        // Each call makes the fragment at that page reload via getlist; pages without a fragment
        // are skipped.
        mSectionsPagerAdapter.updateview(0);
        mSectionsPagerAdapter.updateview(1);
        mViewPager.invalidate();
    }

    public boolean onCreateOptionsMenu(Menu menu) {

        // Kept for the page-change listener, which changes the favourites icon.
        menu_ref = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        final MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && service != null) {
                    // Focus gained: if the service has a list, the filtered view starts from the
                    // full list, page 0 is forced and paging is locked until focus leaves.
                    mainArrayList = service.getfriendList();
                    if (mainArrayList != null) {
                        stoprefresh = true;
                        mViewPager.setCurrentItem(0);
                        mViewPager.setPagingEnabled(false);
                        refreshPage();
                    }
                } else if (service != null) {
                    stoprefresh = false;
                    mViewPager.setPagingEnabled(true);
                    refreshPage();
                }

            }

        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                if (service != null) {
                    // A null query is treated as empty, which makes performFiltering restore the
                    // full list.
                    performFiltering((newText == null) ? "" : newText);
                    return true;
                } else return false;

            }

            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the view's default handling.
                return false;
            }

            public boolean onClose() {
                stoprefresh = false;
                mViewPager.setPagingEnabled(true);
                refreshPage();
                return false;
            }
        });

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null)
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setIconifiedByDefault(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.favs:
                // The favourites item toggles between the two pages.
                if (mViewPager.getCurrentItem() == 1)
                    mViewPager.setCurrentItem(0);
                else
                    mViewPager.setCurrentItem(1);
                break;
            case R.id.action_settings:
                Intent setting = new Intent(getBaseContext(), Setting.class);
                startActivity(setting);
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                // Unknown items fall through to the default handling, whose result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    public void fragreset() {

        // An adapter already exists only on the second and later resumes; the fragments returned
        // by its getItem(0) and getItem(1) are removed in a single transaction before the adapter
        // is replaced.
        if (mSectionsPagerAdapter != null) {
            final FragmentManager fragmentManager = mSectionsPagerAdapter.getfManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(mSectionsPagerAdapter.getItem(0));
            fragmentTransaction.remove(mSectionsPagerAdapter.getItem(1));
            fragmentTransaction.commit();
        }

        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);

    }

    public void performFiltering(String constraint) {

        // Each entry is a list whose index 0 marks title rows with "title" and whose index 1 holds
        // the text to search.
        ArrayList<List<String>> full = service.getfriendList();
        constraint = constraint.toLowerCase();

        if (constraint != null && constraint.length() > 0) {
            ArrayList<List<String>> filt = new ArrayList<List<String>>();
            for (List<String> g : full) {
                // Matching ignores case, and title rows are dropped. For example, "An" becomes
                // "an" and matches an entry whose text is "Dan".
                if (g.get(1).toLowerCase().contains(constraint) && !g.get(0).equals("title")) {
                    filt.add(g);
                }
            }

            // With no match, a single title row saying "Not found" takes the place of the results.
            if (filt.size() == 0) filt.add(new ArrayList<String>() {{
                add("title");
                add("Not found");
                add("Please Check the spelling");
            }});
            mainArrayList = filt;
        } else {
            // An empty query shows the service's full list.
            mainArrayList = full;
        }
        // Set even for an empty query, so the pages stay on the search result until focus leaves.
        stoprefresh = true;
        refreshPage();
    }

    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no limit on the number of services scanned; the match is by the
        // class name of con_respond.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (con_respond.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * ************CUSTOM METHODS****************
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network info, or a network that is not connected, both count as offline.
        return ni != null && ni.isConnected();
    }

    public void setTopmsg(int state, String msg) {
        final TextView statbar = (TextView) findViewById(R.id.fname);
        // Being offline overrides any requested state and message, including the state-0 call from
        // the clear timer, so the red strip stays while offline.
        if (!isOnline()) {
            state = 1;
            msg = "No Network Connection!!";
        }
        switch (state) {
            // State 1 is an error: a red strip that stays up and hides the progress bar.
            case 1:
                statbar.setVisibility(View.VISIBLE);
                statbar.setText(msg);
                statbar.setBackgroundColor(android.graphics.Color.RED);
                statbar.setTextColor(android.graphics.Color.WHITE);
                hideProgressBar();
                break;
            case 2:
                statbar.setVisibility(View.VISIBLE);
                statbar.setText(msg);
                statbar.setBackgroundColor(0xfffff0cc);
                statbar.setTextColor(android.graphics.Color.BLACK);
                // Cancels a clear that is still pending, so an earlier timer cannot hide this
                // newer message early.
                if (topmsgclear_handler != null) {
                    topmsgclear_handler.removeCallbacks(clearTopmsgTask);
                }
                clearTopmsgTask = new Runnable() {
                    public void run() {
                        topmsgclear_handler = null;
                        // The handler reference is dropped before the strip is hidden with state
                        // 0.
                        setTopmsg(0, "");
                    }
                };
                topmsgclear_handler = new Handler();
                topmsgclear_handler.postDelayed(clearTopmsgTask, 5000);
                break;
            default:
                // Any other state, such as 0, hides the strip.
                statbar.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the hidden-UI trim level empties the bitmap cache; other levels keep it.
        if (level == TRIM_MEMORY_UI_HIDDEN)
            mMemoryCache.evictAll();
    }

    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        FragmentManager fragmentManager;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentManager = fm;
        }

        public FragmentManager getfManager() {
            return fragmentManager;
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("pos", position);
            // Each call creates a new fragment with its page index under "pos" and stores it in
            // frags, so updateview reaches the latest instance for that page.
            ListviewFrag fragment = (ListviewFrag) ListviewFrag.instantiate(MainActivity.this, ListviewFrag.class.getName(), args);
            frags.set(position, fragment);
            return frags.get(position);
        }

        public void updateview(int pos) {
            ListviewFrag frg = frags.get(pos);
            // getlist is only called once getItem has created a fragment for this page.
            if (frg != null) frg.getlist();
        }


        @Override
        public int getCount() {
            // Fixed at two pages, the only indices that frags can hold.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            switch (position) {
                case 0:
                    title = "Online Now";
                    break;
                case 1:
                    title = "Details";
                    break;
            }
            // Positions outside 0 and 1 get a null title.
            return title;
        }
    }

    public void hideProgressBar() {
        findViewById(R.id.progressBar1).setVisibility(View.GONE);
    }

    public void showProgressBar() {
        findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onOnlineListChange(DataListChangeEvent event) {
        // Reloads both pages when the data list changes, without invalidating the pager as
        // refreshPage does.
        mSectionsPagerAdapter.updateview(0);
        mSectionsPagerAdapter.updateview(1);
    }

    @Subscribe
    public void statusUpdate(ServiceStatusUpdateListener val) {

        // The event's id is passed as the strip state, so 1, 2 and any other value map to the
        // cases in setTopmsg.
        setTopmsg(val.getId(), val.getMsg());
    }
}
