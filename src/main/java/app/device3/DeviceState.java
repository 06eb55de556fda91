/*
 * Reads device state through a Context: the battery from the sticky battery-changed broadcast, and
 * the network from the ConnectivityManager, mapped to the job library's JobRequest.NetworkType.
 * Both static methods fall back to a neutral result, BatteryStatus.UNKNOWN or ANY, when the state
 * can't be read.
 */
package app.device3;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;

/**
 * Utility methods to get different device states which requires the use of the Context.
 */
public final class DeviceState {

    /**
     * Get the battery status from the latest sticky broadcast for battery changes.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static BatteryStatus getBatteryStatus(Context context) {
        // Registering a null receiver only returns the last sticky battery intent, so there is
        // nothing to unregister; null means no such broadcast exists yet.
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent == null) {
            return BatteryStatus.UNKNOWN;
        }

        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // The level is a fraction of the scale: level 50 over scale 100 gives 0.5, and if both
        // extras are missing, -1 over -1 gives 1.0.
        float fLevel = (float) level / scale;

        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Any of the three plug sources counts as charging; an unplugged device reports 0 and so
        // is not charging.
        boolean charging = plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        return new BatteryStatus(charging, fLevel);
    }

    /**
     * Get the type of the current network.
     */
    public static com.evernote.android.job.JobRequest.NetworkType getNetworkType(Context context) {
        com.evernote.android.job.JobRequest.NetworkType networkType = com.evernote.android.job.JobRequest.NetworkType.ANY;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo;
        try {
            // Any Throwable from this query returns ANY without looking further.
            networkInfo = manager.getActiveNetworkInfo();
        } catch (Throwable t) {
            // network state not available, assume any network
            return networkType;
        }

        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {

            // A connected network maps in this order: unmetered gives UNMETERED, metered while
            // roaming gives CONNECTED, and metered at home gives NOT_ROAMING; no network or a
            // disconnected one stays ANY.
            if (!manager.isActiveNetworkMetered()) {
                networkType = com.evernote.android.job.JobRequest.NetworkType.UNMETERED;
            } else if (networkInfo.isRoaming()) {
                networkType = com.evernote.android.job.JobRequest.NetworkType.CONNECTED;
            } else {
                networkType = com.evernote.android.job.JobRequest.NetworkType.NOT_ROAMING;
            }
        }

        return networkType;
    }
}
