/*
 * Base service that, from Android 6.0 on, moves itself to the foreground with an ongoing
 * notification and starts a background HandlerThread. Each start request is posted to the
 * WorkerHandler on that thread with its start id. onDestroy removes the notification again.
 */
package app.external;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import app.util.AppInfo;
import com.zenlaro.client.android.app.R;

public class ForegroundWorkerService extends Service
{

    public WorkerHandler workerHandler;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Below API 23 (M) no notification is built and the service runs without foreground
        // status.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            String title = AppInfo.getAppName(this);
            Intent notificationIntent = new Intent(this, getClass());
            notificationIntent.setAction("StopServiceAction");
            androidx.core.app.NotificationCompat.Builder builder =
                    new androidx.core.app.NotificationCompat.Builder(getApplicationContext(), "ForegroundServiceChannelId");
            String textNotificationContent = "External Service is active";
            androidx.core.app.NotificationCompat.BigTextStyle bigTextStyle = new androidx.core.app.NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(title);
            bigTextStyle.bigText(textNotificationContent);
            builder.setStyle(bigTextStyle);
            // A large icon is decoded only below API 26 (O); from there on it is set to null.
            Bitmap notificationIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    ? BitmapFactory.decodeResource(getResources(), R.drawable.app_icon)
                    : null;
            builder.setLargeIcon(notificationIcon);
            builder.setSmallIcon(R.drawable.i99);
            builder.setShowWhen(false);
            builder.setOngoing(true);
            builder.setContentText(textNotificationContent);
            builder.setGroup("ForegroundServiceChannelGroupId");
            builder.setOnlyAlertOnce(true);
            // The plain content title is set only below API 24 (N); newer versions rely on the big
            // text style for the title.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            {
                builder.setContentTitle(title);
            }
            Notification notification = builder.build();
            // 5487 is the notification id; stopForeground(true) in onDestroy removes this same
            // notification.
            startForeground(5487, notification);
        }
        // A dedicated looper thread at background priority keeps work off the main thread.
        // workerHandler exists only after this point, and the system always calls onCreate before
        // onStartCommand.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        Looper serviceLooper = thread.getLooper();
        this.workerHandler = new WorkerHandler(serviceLooper);
    }

    @Override
    public void onDestroy()
    {
        try
        {
            super.onDestroy();
            // Shares one try with super.onDestroy, so an exception there skips stopForeground and
            // is only logged.
            stopForeground(true);
        } 
        catch (Exception ex)
        {
            Log.e("ForegroundService", "Error during onDestroy", ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each start posts one message whose arg1 carries the start id for the handler thread.
        Message msg = this.workerHandler.obtainMessage();
        msg.arg1 = startId;
        this.workerHandler.sendMessage(msg);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    public static final class WorkerHandler extends Handler
    {

        public WorkerHandler(Looper looper)
        {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg)
        {
        }

    }

}
