package com.zenlaro.client.android.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.process.ProcessChecker;

import com.zenlaro.client.android.ExtendedApplication;

import java.util.List;

/**
 * Relaunches the app's launch activity in a new task when the process checker reports the app as
 * not running. The intent carries the action "autosyncrefreshAlarmDEMO" and a "background" extra
 * telling the started activity whether the app was in the foreground.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // We start our service or activity with this Intent
        Intent i = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setAction("autosyncrefreshAlarmDEMO");

        boolean background = true;

        ActivityManager mngr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

        // Only the topmost running task is asked for; with none reported the app is treated as in
        // the background.
        List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(1);
        if (taskList == null || taskList.size() == 0) {
            background = true;
        } else {
            // Background means the top task's activity belongs to another package, compared
            // case-insensitively; when the application is an ExtendedApplication its inForeground
            // flag replaces that result.
            background = !taskList.get(0).topActivity.getPackageName().toLowerCase().equals(context.getPackageName().toLowerCase());
            if (context.getApplicationContext() instanceof ExtendedApplication){
                background = !((ExtendedApplication)context.getApplicationContext()).inForeground;
            }
        }

        i.putExtra("background", background);
        // If the app is already running nothing is started, and the computed extra is discarded.
        if (!ProcessChecker.isAppRunning(context)) {
            context.startActivity(i);
        }
    }
}
