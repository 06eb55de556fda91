/*
 * Reacts to connectivity broadcasts by collecting the types of all currently connected networks
 * and comparing them with the list saved in private shared preferences. With no connection it
 * clears the saved list and stops the push listener and its alarm if they are active. Otherwise it
 * stamps a change time and flag at most once every 30 seconds, and only when the list differs from
 * the saved one does it store the list and schedule NetworkEnabledTask 10 seconds later.
 */
package com.zenlaro.client.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import app.client.NetworkEnabledTask;
import app.push.PushAlarmHelper;

import java.util.ArrayList;
import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {

    public static final int NO_FLAGS = 0;

    @Override
    public void onReceive(final Context context, final Intent intent){

        List<Integer> enabledNetwork = new ArrayList<>();

        SharedPreferences pref = context.getSharedPreferences("NETWORK_STATE_CHANGED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();


        try {
            ConnectivityManager connMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // From Lollipop on, each Network is asked for its NetworkInfo; older releases use
            // getAllNetworkInfo. Only CONNECTED entries are kept, by type, so two connected
            // networks of one type add that type twice.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                Network[] networks = connMngr.getAllNetworks();
                for(Network network: networks){
                    NetworkInfo networkInfo = connMngr.getNetworkInfo(network);
                    if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)){
                        enabledNetwork.add(networkInfo.getType());
                    }
                }
            }else{
                if (connMngr != null) {
                    @SuppressWarnings("deprecation") NetworkInfo[]  networks = connMngr.getAllNetworkInfo();
                    if (networks != null) {
                        for (NetworkInfo network : networks) {
                            if (network.getState() == NetworkInfo.State.CONNECTED) {
                                enabledNetwork.add(network.getType());
                            }
                        }

                    }
                }
            }
        }catch (Exception e){
            // Any exception is logged and the method carries on with the types gathered so far,
            // possibly none, which then counts as offline.
            Log.e(NetworkStateReceiver.class.getSimpleName(),Log.getStackTraceString(e));
        }


        if (enabledNetwork.size()==0){
            // Clearing the saved list makes the next connected state always differ from it, so
            // NetworkEnabledTask runs again after reconnecting.
            editor.putString("NETWORK_STATES_LIST", "");
            editor.commit();
            if (PushAlarmHelper.isListenerActive(context)) {
                PushAlarmHelper.cancelAlarm(context);
                PushAlarmHelper.stopListenerService(context);
            }
            return;
        }

        // The list's toString, e.g. "[1, 0]" for two types, is the stored form; the order follows
        // the platform's enumeration, so the same networks listed in another order count as a
        // change.
        String enabledNetworkList = enabledNetwork.toString();
        String oldEnabledNetworkList = pref.getString("NETWORK_STATES_LIST", "");
        long lastChange = pref.getLong("LAST_NETWORK_CHANGE_TIME",0);
        long now = System.currentTimeMillis();

        // Example: a broadcast 12 s after the last stamp leaves time and flag untouched; one 31 s
        // after rewrites both. This class sets the flag but never clears it.
        if ((now-lastChange)>30000) {
            Log.i(NetworkStateReceiver.class.getSimpleName(),"Any network enabled");
            editor.putLong("LAST_NETWORK_CHANGE_TIME",now);
            editor.putBoolean("NETWORK_STATE_CHANGED", true);
            editor.commit();
        }

        if (enabledNetworkList.toLowerCase().equals(oldEnabledNetworkList.toLowerCase())) {
            return;
        } else {
            editor.putString("NETWORK_STATES_LIST", enabledNetworkList);
            editor.commit();
            Log.i(NetworkStateReceiver.class.getSimpleName(),"new network enabled");
            // The Handler is bound to the thread running onReceive; the delayed task receives this
            // receiver and the context.
            new Handler().postDelayed(new NetworkEnabledTask(this,context), 10000);
        }

    }

}
