/*
 * On any broadcast, re-arms the repeating push alarm at 30 seconds if the push listener is
 * enabled.
 */
package com.zenlaro.client.android.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.push.PushAlarmHelper;

import app.util3.StringUtils2;

public class PushListenerSchedulingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if(PushAlarmHelper.isListenerActive(context)) {
            final int timeSeconds = 30;
            // The last argument is true only for a non-null intent whose action is BOOT_COMPLETED,
            // and false for every other trigger.
            PushAlarmHelper.scheduleRepeatingAlarm(context, timeSeconds,
                    intent != null
                    && StringUtils2.stringsEqual(intent.getAction(),
                            Intent.ACTION_BOOT_COMPLETED));
        }

    }
}
