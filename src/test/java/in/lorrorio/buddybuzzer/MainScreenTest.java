/*
 * Drives MainActivity against a con_respond service built by Robolectric, with AppTestBase helpers
 * that seed friends, build the screen and pick a pager page. Each test changes one input and then
 * reads rows through row(). The inputs are the search text, the database followed by refreshPage,
 * a start command to the service, and a connectivity broadcast. Page 0 is the list the search
 * filters and page 1 the starred list with its hint row.
 */
package in.lorrorio.buddybuzzer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: search, the starred page, live updates, connectivity.
 */
public class MainScreenTest extends AppTestBase {

    /**
     * Calls idle() before every read, so each check comes after it rather than straight after the
     * previous step. getChildAt gives null for a position with no laid-out child, which ends the
     * test with a NullPointerException.
     */
    private static String row(ListView list, int position, int view) {
        idle();
        return ((TextView) list.getChildAt(position).findViewById(view)).getText().toString();
    }

    @Test
    public void searchFiltersOnlineNowByName() throws Exception {
        seedFriends();
        MainActivity main = mainScreen(Robolectric.buildService(con_respond.class).create().get());
        SearchView search = (SearchView) main.findViewById(R.id.search);

        // The false argument sets the text without submitting, so the filter has to react to the
        // text change alone; of the seeded friends only Dan Evans contains an.
        search.setQuery("an", false);
        assertEquals(1, page(main, 0).getAdapter().getCount());
        assertEquals("Dan Evans", row(page(main, 0), 0, R.id.titline));

        // With no match the adapter still offers one row, a placeholder reading Not found.
        search.setQuery("zz", false);
        assertEquals("Not found", row(page(main, 0), 0, R.id.titline));
    }

    @Test
    public void theStarredPageShowsAHintThenStarredFriendsAndTheStarSwitchesPages() throws Exception {
        seedFriends();
        MainActivity main = mainScreen(Robolectric.buildService(con_respond.class).create().get());
        assertEquals("Add friends to favourites", row(page(main, 1), 0, R.id.titline));

        seedFriends("200003");
        new in.lorrorio.buddybuzzer.helper.database(app).setLastseen("200003", "2026-01-02 03:04:05");
        // The page is rebuilt by refreshPage after the database changes. The stored year-month-day
        // time shows as hours and minutes with AM or PM, then day before month, so the check stops
        // before the year.
        main.refreshPage();
        assertEquals("Dan Evans", row(page(main, 1), 0, R.id.titline));
        assertTrue(row(page(main, 1), 0, R.id.secondLine).startsWith("Last seen on 03:04 AM, 02/01/"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.favs));
        assertEquals(1, main.mViewPager.getCurrentItem());
        main.onBackPressed();
        assertEquals(0, main.mViewPager.getCurrentItem());
    }

    @Test
    public void aFriendSeenActiveByTheServiceShowsAtOnce() throws Exception {
        logIn();
        seedFriends("200002");
        con_respond service = Robolectric.buildService(con_respond.class).create().get();
        MainActivity main = mainScreen(service);
        assertEquals("offline", row(page(main, 1), 0, R.id.secondLine));

        // No refreshPage follows, so the row turns to active from the service's start command
        // alone, sent with an intent that has no extras.
        service.onStartCommand(new Intent(app, con_respond.class), 0, 1);
        idle();

        assertEquals("active", row(page(main, 1), 0, R.id.secondLine));
    }

    @Test
    public void aNetworkChangeShowsAndClearsNoNetworkAndTellsTheService() throws Exception {
        seedFriends();
        MainActivity main = mainScreen(Robolectric.buildService(con_respond.class).create().get());
        TextView top = (TextView) main.findViewById(R.id.fname);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // With no active network and an empty record of started services, getNextStartedService
        // afterwards gives the service that the broadcast started.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(app).clearStartedServices();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
        idle();
        assertEquals("No Network Connection!!", top.getText().toString());
        assertFalse(shadowOf(app).getNextStartedService().getBooleanExtra("net", true));

        // The second broadcast carries no extras, so the intent itself says nothing of the new
        // state; wifi is now the active, connected network in ConnectivityManager.
        shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.GONE, top.getVisibility());
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("net", false));
    }
}
