/*
 * Restarts push listening after a network comes up: when the listener is active, run cancels the
 * alarm, stops and restarts the listener service, and schedules the repeating alarm again.
 */
package app.client;

import android.content.Context;
import android.util.Log;

import app.push.PushAlarmHelper;
import com.zenlaro.client.android.app.NetworkStateReceiver;

public class NetworkEnabledTask implements Runnable {

    public final Context appContext;

    public NetworkEnabledTask(NetworkStateReceiver stateReceiver, Context context) {
        appContext = context;
    }

    @Override
    public void run() {
        int state = NetworkStateReceiver.NO_FLAGS;
        Log.i("NetworkStateReceiver", "New network enabled!");
        // Nothing is restarted when the listener was not active.
        if (PushAlarmHelper.isListenerActive(appContext)) {
            PushAlarmHelper.cancelAlarm(appContext);
            PushAlarmHelper.stopListenerService(appContext);
            PushAlarmHelper.startListenerService(appContext);
            PushAlarmHelper.scheduleRepeatingAlarm(appContext, 0, false);
        }
    }

}
