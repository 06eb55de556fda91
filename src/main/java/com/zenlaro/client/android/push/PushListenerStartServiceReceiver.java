/*
 * Starts the push listener service through PushAlarmHelper when a broadcast it is registered for
 * arrives.
 */
package com.zenlaro.client.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.push.PushAlarmHelper;

public class PushListenerStartServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // An IllegalStateException from the start is dropped, so onReceive returns normally.
        try {
            PushAlarmHelper.startListenerService(context);
        } catch (IllegalStateException ex) {
        }
    }
}
