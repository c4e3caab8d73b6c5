/*
 * Turns connectivity broadcasts into service and UI updates. Each connectivity change is classed
 * as down or up from the broadcast's no-connectivity flag and the network's connected state. Only
 * mobile and wifi networks act: con_respond is started with the boolean extra "net", and a
 * ServiceStatusUpdateListener is posted on the shared Otto bus, with code 1 and a message when
 * down and code 0 with empty text when up.
 */
package in.lorrorio.buddybuzzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.squareup.otto.Bus;

import in.lorrorio.buddybuzzer.BusEvents.BusProvider;
import in.lorrorio.buddybuzzer.BusEvents.ServiceStatusUpdateListener;

public class ConnectionMonitor extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other action reaching this receiver is ignored.
        if (intent.getAction().equals(
                ConnectivityManager.CONNECTIVITY_ACTION)) {
            Bus bus=BusProvider.getInstance();
            boolean noConnectivity = intent.getBooleanExtra(
                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo aNetworkInfo = connectivityManager.getActiveNetworkInfo();

            // When no network is active, the NetworkInfo carried in the broadcast is used instead,
            // so the type checks below still have a network to read.
            if (aNetworkInfo == null) {
                aNetworkInfo = intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            }

            // Down wins if either source says so: the extra reports no connectivity, or the chosen
            // network is not connected.
            if (noConnectivity
                    || !aNetworkInfo.isConnected()) {
                // Other network types post nothing and leave the service untouched.
                if (aNetworkInfo.getType() ==  ConnectivityManager.TYPE_MOBILE
                        || aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    Intent i = new Intent(context, con_respond.class);
                    i.putExtra("net", false);
                    context.startService(i);
                    bus.post(new ServiceStatusUpdateListener(1,"No Network Connection!!"));
                }
            } else {
                if (aNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                        || aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    Intent i = new Intent(context, con_respond.class);
                    i.putExtra("net", true);
                    context.startService(i);
                    bus.post(new ServiceStatusUpdateListener(0,""));
                }
            }
        }
    }
}
