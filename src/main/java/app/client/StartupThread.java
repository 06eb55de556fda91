/*
 * Background startup sequence for the client activity. After a fixed delay it builds the
 * activity's config and a StartupDelegate, registers that delegate with the proxy and the screen
 * manager, and sets up notifications and the foreground service. It then chooses how to start from
 * the launch URI or from the intent arguments. Next it marks a synevel named by a notification,
 * pushes the loaded movelets to the push manager and schedules an event for that synevel. Last it
 * starts and binds the background services. Every result is written into fields of the activity
 * from this thread, and each step relies on fields set by the steps before it.
 */
package app.client;


import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import com.zenlaro.client.android.extevents.ExternalEventListenerService;
import com.zenlaro.client.android.services.AuthTokenService;
import com.zenlaro.client.android.services.EventService;
import com.zenlaro.client.android.services.ZenlaroForegroundService;
import com.zenlaro.client.android.services.UploadService;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import app.core.Translator;
import app.dispatch.EventMessage;
import app.dispatch.StartupDelegate;
import app.intent.IntentResolver;
import app.masterdata.ExtendedSynevel;
import app.notifications.NotificationCenter;

public class StartupThread extends Thread {
    public final ClientMainActivity activity;

    public StartupThread(ClientMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            // Waits two seconds before any setup. An interrupt is swallowed and startup carries
            // on.
            Thread.sleep(2000);
        } catch (Exception ignored) {

        }

        // The config must exist first, because the delegate below and notificationChannel both
        // read it.
        this.activity.config = this.activity.createConfig(this.activity.imageSource, this.activity.session);
        this.activity.startup = new StartupDelegate(this.activity.session, true, 50L, this.activity.screenManager, this.activity.runner, this.activity, this.activity.config);
        ClientProxy clientProxy = ClientProxy.getInstance();
        // The same delegate is also the screen manager's controller and the screen factory's
        // callback, so all three share one instance.
        clientProxy.settings = this.activity.startup;
        this.activity.screenManager.controller = this.activity.startup;
        this.activity.screenManager.screenFactory.callback = this.activity.startup;
        // The returned instance is discarded; the call is made only for what getInstance does when
        // invoked.
        NotificationCenter.getInstance();
        this.notificationChannel();

        try {
            Uri uri = this.activity.getIntent().getData();
            if(uri != null) {
                // Translate html characters to text
                // Replace <scheme>://?action= with empty string
                String scheme = uri.getScheme().toString();
                String uriString = uri.toString().replace(scheme + "://?action=", "");
                String decodedArgs = URLDecoder.decode(Html.fromHtml(uriString).toString(), "UTF-8");
                // Splitting comes after decoding, so an encoded %26 also separates arguments. An
                // empty remainder still gives one empty element, which turns into a lone "-"
                // below.
                String[] args = decodedArgs.split("&");
                List<String> argsList = new ArrayList<>();
                // Remove CallbackURL
                for (String arg : args) {
                    // The prefix test ignores case, so any argument starting with callbackurl,
                    // with or without a value, is dropped. In the trace above, that leaves [open,
                    // id=5].
                    if (!arg.toLowerCase().startsWith("callbackurl")) {
                        argsList.add(arg);
                    }
                }
                String[] eventArgs = argsList.toArray(new String[argsList.size()]);
                // Add leading '-'
                if (eventArgs.length > 0) {
                    // Only the first argument gets the dash, so the trace ends as [-open, id=5].
                    eventArgs[0] = '-' + eventArgs[0];
                }
                // An empty list only occurs when every argument was a callback URL. Startup then
                // falls back to the default path, as with no arguments at all.
                if (eventArgs.length == 0) {
                    this.activity.startup.startController();
                    this.activity.startup.runDefault();
                } else {
                    // The result is ignored here, while in the intent branch a false result
                    // finishes the activity.
                    this.activity.startup.handleCommand(eventArgs);
                }
            } else {
                String[] args = IntentArgs.buildArgs(this.activity.getIntent());
                if (args == null || args.length == 0) {
                    this.activity.startup.startController();
                    this.activity.startup.runDefault();
                } else if (!this.activity.startup.handleCommand(args)) {
                    this.activity.finish();
                }
            }
        } catch (Exception ignored) {
            // Finishing does not stop this thread: the movelet push and service starts below still
            // run.
            this.activity.finish();
        }

        Intent intent = this.activity.getIntent();
        if (intent == null) {
            PendingIntent nullIntent = ClientMainActivity.NO_INTENT;
        } else {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                PendingIntent nullIntent = ClientMainActivity.NO_INTENT;
            } else {
                PendingIntent nullIntent = ClientMainActivity.NO_INTENT;
                bundle.getBoolean("NOTIFICATION_START");
                // SYNEVEL_ID is read only for a notification launch. Because getInt returns 0 for
                // a missing key, a missing, zero or negative id leaves the earlier synevelId in
                // place.
                if (bundle.getBoolean("NOTIFICATION_START")) {
                    int extraSynevelId = this.activity.getIntent().getExtras().getInt("SYNEVEL_ID");
                    if (extraSynevelId > 0) {
                        this.activity.synevelId = extraSynevelId;
                    }
                }
            }
        }

        try {
            ExtendedSynevel[] movelets = this.activity.loadMovelets();
            if (this.activity.synevelId > 0) {

                // Only the first movelet whose muid matches is marked fresh before all of them are
                // passed on.
                for (ExtendedSynevel synevel : movelets) {
                    if (synevel.muid == this.activity.synevelId) {
                        synevel.fresh = true;
                        break;
                    }
                }
            }
            this.activity.startup.manager.pushManager.notifyMoves(movelets, true);
        } catch (Exception exception) {

        }

        ClientMainActivity activity = this.activity;
        int synevelIDParam = activity.synevelId;

        if (synevelIDParam > 0) {
            // The notification id used here is the synevel id itself.
            activity.notificationManager.cancel(synevelIDParam);
            if (this.activity.hasSynevel(this.activity.synevelId)) {
                // The event fires 500 ms later on the activity's handler, and pageId is read when
                // it runs, not when it is posted.
                this.activity.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int pid = StartupThread.this.activity.screenManager.pageId;
                        EventMessage msg = new EventMessage(StartupThread.this.activity.synevelId);
                        StartupThread.this.activity.screenManager.navState.dispatchEvent(pid, 100, msg);
                    }
                }, 500L);
            }
        }
        this.activity.startService(new Intent(this.activity, UploadService.class));
        this.activity.startServices();
        // Flag 1 is Context.BIND_AUTO_CREATE, so this binding creates the listener service when
        // needed.
        this.activity.bindService(new Intent(this.activity, ExternalEventListenerService.class), this.activity.connection, 1);
        this.activity.startService(new Intent(this.activity, AuthTokenService.class));
        this.activity.startService(new Intent(this.activity, EventService.class));

    }

    /**
     * Creates the push channel, stores the notification manager on the activity, and starts and
     * binds the foreground service.
     */
    private void notificationChannel() {
        Translator tr = this.activity.config.strings;
        // Channels exist only from API 26, so older devices skip this block.
        if (Build.VERSION.SDK_INT>=26){
            String channelName = tr.getText("notification-channel-push-messages");
            String channelId = "PushChannelId";
            NotificationManager notificationManager = (NotificationManager)
                    activity.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // run later cancels notifications through this field, so it must be set before that step.
        activity.notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        String foregroundServiceClassName = ZenlaroForegroundService.class.getName();
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isServiceRunning = false;
        // If the activity manager is unavailable, the foreground service is neither started nor
        // bound.
        if (manager != null) {
            // From API 26 the platform lists only the caller's own services here, which is enough
            // for this check on the app's own package.
            List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
            if (runningServices != null) {
                for (ActivityManager.RunningServiceInfo service : runningServices) {
                    String packageName = service.service.getPackageName();
                    String myPackageName = activity.getPackageName();
                    if (foregroundServiceClassName.equals(service.service.getClassName()) && packageName.equals(myPackageName)) {
                        isServiceRunning = true;
                        break;
                    }
                }
            }
            Translator helper = ClientProxy.getInstance().helper;
            Intent serviceIntent = new Intent(activity.getBaseContext(), ZenlaroForegroundService.class);
            serviceIntent = IntentResolver.resolveExplicit(serviceIntent, activity.getBaseContext());
            // These texts come from the proxy's translator, not from config.strings, which was
            // used for the channel name.
            serviceIntent.putExtra("KEY_FOREGROUND_NOTIFICATION_CHANNEL_NAME", helper.getText("notification-channel-background-services"));
            serviceIntent.putExtra("KEY_FOREGROUND_NOTIFICATION_TITLE_TEXT", helper.getText("notification-background-services-title"));
            serviceIntent.putExtra("KEY_FOREGROUND_NOTIFICATION_CLIENT_ACTIVE_TEXT", helper.getText("notification-background-services-client-active"));
            serviceIntent.putExtra("KEY_FOREGROUND_NOTIFICATION_PUSH_ACTIVE_TEXT", helper.getText("notification-background-services-push-active"));
            serviceIntent.putExtra("KEY_FOREGROUND_NOTIFICATION_STOP_SERVICE_TEXT", helper.getText("command-stop-service"));
            Intent service = IntentResolver.resolveExplicit(serviceIntent, activity);
            // Starting only when no instance runs avoids a second start. Foreground start is
            // required from API 26.
            if (!isServiceRunning) {
                if (Build.VERSION.SDK_INT >= 26) {
                    activity.startForegroundService(service);
                } else {
                    activity.startService(service);
                }
            }
            // Flags 0 means this binding does not create the service; it attaches only while the
            // service is running.
            activity.bindService(service, new MessengerConnection(activity), 0);
        }
    }
}
