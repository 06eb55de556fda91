/*
 * Gathers what the client needs from the device: the start-parameter names that each connection
 * protocol reads, the HTTP codes that count as success, and post, which shows a synevel's
 * notification. post chains a NotificationCompat builder with a tap intent and a delete intent,
 * then hands it to the NotificationManager under the synevel's index. That index ties together the
 * shown notification, its dismissal broadcast and any later replacement.
 */
package app.entry;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.zenlaro.client.android.app.NotificationDismissedReceiver;
import com.zenlaro.client.android.app.R;

/**
 * The device services of the client (app.core.ConnectionManager): the MEL connections and the
 * notifications of synevels. Holds the parameter names that each connection protocol takes at
 * its start and the response codes an HTTP connection counts as success.
 */
public interface NotificationHelper {

    /** HTTP response codes that are no error. */
    int[] successCodes = {200, 201, 202, 203, 204, 205, 206};

    /** The start parameters of HTTP and HTTPS connections (MelFunctions reads both timeouts). */
    String[] httpParams = {"connectTimeout", "readTimeout"};

    /** The start parameters of Bluetooth connections (BluetoothConnection reads the close delay). */
    String[] btsppParams = {"closeDelay"};

    /** Socket connections take no start parameters. */
    String[] socketParams = {};

    /** Serial connections take no start parameters. */
    String[] commParams = {};

    /**
     * Posts the notification of a synevel on the push channel (StartupThread creates it), under
     * its index, so that a later one for the same synevel replaces it.
     * @param visibility a Notification visibility: 1 public, 0 private, -1 secret
     */
    static void post(NotificationManager manager, Context context, PendingIntent intent, String title, String text,
                     int index, int visibility) {
        // On Android 8 and later the channel must already exist, or the notification is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "PushChannelId")
                .setSmallIcon(R.drawable.small_app_icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(intent)
                .setDeleteIntent(PendingIntent.getBroadcast(context, index, new Intent(context, NotificationDismissedReceiver.class)
                        .putExtra("notificationID", index), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true)
                .setVisibility(visibility);
        manager.notify(index, builder.build());
    }
}
