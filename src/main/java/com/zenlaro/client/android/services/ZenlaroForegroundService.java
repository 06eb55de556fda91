package com.zenlaro.client.android.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import com.zenlaro.client.android.app.R;

import app.util.AppInfo;

import androidx.core.app.NotificationCompat;

public class ZenlaroForegroundService extends Service
{
    public final static int START_FLAGS = 0;

    public final String logTag = getClass().getSimpleName();
    public HandlerThread handlerThread;
    public Looper looper;
    public String channelName;
    public String clientActiveText;
    public String pushActiveText;
    public String stopServiceText;

    public Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                // 10 is client active, 11 client inactive; arg1 of 12 means push is also active.
                case 10:
                    Log.i(logTag, "CLIENT_ACTIVE");
                    StringBuffer text = new StringBuffer();
                    text.append(clientActiveText);
                    if (msg.arg1 == 12) {
                        //We need to know if also push is putting on the foreground
                        text.append(",\n" + pushActiveText);
                    }
                    Notification notification = buildNotification(text.toString());
                    NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Reuses the foreground notification id 321, so this replaces the sticky
                    // notification rather than adding one.
                    mgr.notify(321, notification);
                    break;
                case 11:
                    Log.i(logTag, "CLIENT_INACTIVE");

                    // change notification
                    if (msg.arg1 == 12) {
                        Notification notificationPush = buildNotification(pushActiveText);
                        NotificationManager mgrPush = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        mgrPush.notify(321, notificationPush);
                    } else {
                        // stop service
                        stopSelf();
                    }
                    break;
            }
        }
    };

    /**
     * Messages from bound clients go to messageHandler on the thread that created the service.
     */
    public Messenger messenger = new Messenger(messageHandler);

    // Handler that receives messages on the handler thread
    public final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Puts the service into the foreground with the combined notification text.
         * @param msg message sent when the service is bound
         */
        @Override
        public void handleMessage(Message msg)
        {

            // Initially the text assumes both client and push are active; messages 10 and 11
            // refine it later.
            Notification notification = buildNotification(new StringBuilder().append(clientActiveText).append(",\n").append(pushActiveText).toString());

            // Id 321 is shared with the notify calls above, so they update this notification.
            startForeground(321, notification);
        }
    }

    /**
     * method/handler to start and stop foreground service. Note that method will be called even if service is not bounded.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("StopServiceAction")) {
                // Triggered by the notification's stop action; it leaves the foreground and asks
                // the system to stop the service.
                stopForeground(true);
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * method to build foreground notification
     * @param content text of notification
     * @return builded notification with custom text
     */
    public final Notification buildNotification(final String content)
    {
        final String header = AppInfo.getAppName(this);

        final Intent rawIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The launcher component is reused in a fresh MAIN intent so tapping the notification
        // opens the app's entry activity.
        final ComponentName cn = rawIntent.getComponent();
        final Intent resultIntent = new Intent(Intent.ACTION_MAIN);
        resultIntent.setComponent(cn);

        rawIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        // bring an existing activity to the front instead of starting a new one
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);


        // This is an intent for the serviceClass to receive the stop service action.
        Intent stopServiceIntent = new Intent(this, this.getClass());
        stopServiceIntent.setAction("StopServiceAction");
        // Targets this service with StopServiceAction, which onStartCommand handles.
        PendingIntent pStopServiceIntent = PendingIntent.getService(this, 0, stopServiceIntent, PendingIntent.FLAG_IMMUTABLE);


        // The channel id must match the one created in onBind, or on Android 8+ the notification
        // has no channel.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "ForegroundServiceChannelId");


        final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(header);
        bigTextStyle.bigText(content);
        notificationBuilder.setStyle(bigTextStyle);

        // the large icon is only set below Android 8
        notificationBuilder.setLargeIcon(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                ? BitmapFactory.decodeResource(getResources(), R.drawable.app_icon) : null);
        notificationBuilder.setSmallIcon(R.drawable.small_app_icon);

        notificationBuilder.setShowWhen(false);
        // making the notification sticky
        notificationBuilder.setOngoing(true);

        notificationBuilder.setContentText(content);
        notificationBuilder.setContentIntent(resultPendingIntent);

        String action = this.stopServiceText;
        notificationBuilder.addAction(
                new NotificationCompat.Action(R.drawable.stop_service_icon, action, pStopServiceIntent));

        notificationBuilder.setGroup("ForegroundServiceChannelGroupId");
        notificationBuilder.setOnlyAlertOnce(true);


        // Below Android 7 the title is set here as well, besides the big-text style title.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            notificationBuilder.setContentTitle(header);
        }

        return notificationBuilder.build();
    }

    /**
     * method to create service.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  The thread runs with
        // foreground priority.
        handlerThread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_FOREGROUND);
        handlerThread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = handlerThread.getLooper();
        // Must be created here because onBind posts the foreground message to it.
        serviceHandler = new ServiceHandler(looper);
    }

    /**
     * method to get service to know when it is bounded
     * @param intent from which the bind was triggered
     * @return Messenger for communication purposes
     */
    @Override
    public IBinder onBind(final Intent intent)
    {
        Log.i(logTag, "onBind");
        // The notification texts arrive only through the bind intent; until the first bind they
        // are null.
        this.channelName = intent.getStringExtra("KEY_FOREGROUND_NOTIFICATION_CHANNEL_NAME");
        this.clientActiveText = intent.getStringExtra("KEY_FOREGROUND_NOTIFICATION_CLIENT_ACTIVE_TEXT");
        this.pushActiveText = intent.getStringExtra("KEY_FOREGROUND_NOTIFICATION_PUSH_ACTIVE_TEXT");
        this.stopServiceText = intent.getStringExtra("KEY_FOREGROUND_NOTIFICATION_STOP_SERVICE_TEXT");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create the channel used by the foreground notification
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance: no sound, badge, lights or vibration for the sticky notification.
            NotificationChannel channel = new NotificationChannel("ForegroundServiceChannelId",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);

            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        // let the handler thread put the service into the foreground
        Message msg = serviceHandler.obtainMessage();
        // startForeground runs on the handler thread, after onBind has returned.
        serviceHandler.sendMessage(msg);

        return messenger.getBinder();
    }

    /**
     * method to log unbinds
     * @param intent to unbind
     */
    @Override
    public boolean onUnbind(final Intent intent)
    {
        Log.i(logTag, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * method to destroy the service and remove notification
     */
    @Override
    public void onDestroy()
    {
        Log.i(logTag, "onDestroy");

        this.stopSelf();

        // Shutdown the looper and thus the Handler and its enqueued Messages
        handlerThread.quit();

        // true also removes the foreground notification.
        this.stopForeground(true);
        super.onDestroy();
    }

    /**
     * method to log unbinds
     * @param conn connection to unbind
     */
    @Override
    public void unbindService(final ServiceConnection conn)
    {
        Log.i(logTag, "unbindService");
        super.unbindService(conn);
    }

    public ServiceHandler serviceHandler;
}
