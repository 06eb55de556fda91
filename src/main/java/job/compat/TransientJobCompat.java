/*
 * Fires and cancels the AlarmManager-backed PendingIntent for a job, working only with intents
 * that already exist. delegateTransientJob finds the pending service intent, sends it at once and,
 * when job.e() is false, calls cancelAlarm so no alarm for it stays scheduled.
 */
package job.compat;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.f_2;
import com.evernote.android.job.v14.PlatformAlarmServiceExact;

import app.device3.TaggedLogger;

@TargetApi(21)
public final class TransientJobCompat {

    public static final TaggedLogger logger = new TaggedLogger("TransientBundleCompat");

    public static void cancelAlarm(Context context, int jobId, PendingIntent alarmService) {
        try {
            // only look up a pending intent that already exists
            int flags = PendingIntent.FLAG_NO_CREATE;

            // With no intent supplied, the same service intent is rebuilt for jobId and looked up;
            // null means nothing is pending, so there is nothing to cancel.
            if (alarmService == null) {
                Intent intent = PlatformAlarmServiceExact.b(context, jobId, null);
                alarmService = PendingIntent.getService(context, jobId, intent, flags);

                if (alarmService == null) {
                    return;
                }
            }

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancelling the alarm alone leaves the PendingIntent alive, so it is cancelled as
            // well.
            alarmManager.cancel(alarmService);

            alarmService.cancel();
        } catch (Exception e) {
            // Failures are logged and swallowed, so callers get no signal.
            logger.logThrowable(e);
        }
    }

    public static boolean delegateTransientJob(Context context, f_2 job) {
        Intent intent = PlatformAlarmServiceExact.b(context, job.a.a, null);

        // only look up a pending intent that already exists
        int flags = PendingIntent.FLAG_NO_CREATE;
        PendingIntent alarmService = PendingIntent.getService(context, job.a.a, intent, flags);
        // False tells the caller that no pending intent existed, so nothing was sent.
        if (alarmService == null) {
            return false;
        }

        try {
            logger.log(4, "TransientBundleCompat", String.format("Delegating transient job %s to API 14", job), null);
            alarmService.send();
        } catch (PendingIntent.CanceledException e) {
            logger.logThrowable(e);
            return false;
        }

        if (!job.e()) {
            cancelAlarm(context, job.a.a, alarmService);
        }

        return true;
    }

}
