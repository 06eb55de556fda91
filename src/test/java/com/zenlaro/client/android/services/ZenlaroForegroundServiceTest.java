/*
 * Tests the service's sticky foreground notification under Robolectric. A bind intent carries the
 * notification texts as extras, and onBind starts the foreground notification once the service's
 * own looper is idled. Messages sent through a Messenger on the returned binder then change the
 * text or stop the service. The stop action arrives through onStartCommand, and a later bind must
 * bring the foreground state back. Each test builds its own service, so no state carries from one
 * test to the next.
 */
package com.zenlaro.client.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The sticky notification of the client's background work, driven by the client's messages. */
@RunWith(RobolectricTestRunner.class)
public class ZenlaroForegroundServiceTest {

    @Test
    public void bindingPutsTheServiceInTheForegroundAndMessagesChangeItsText() throws Exception {
        Intent intent = new Intent();
        intent.putExtra("KEY_FOREGROUND_NOTIFICATION_CHANNEL_NAME", "Background");
        intent.putExtra("KEY_FOREGROUND_NOTIFICATION_CLIENT_ACTIVE_TEXT", "Client active");
        intent.putExtra("KEY_FOREGROUND_NOTIFICATION_PUSH_ACTIVE_TEXT", "Push active");
        intent.putExtra("KEY_FOREGROUND_NOTIFICATION_STOP_SERVICE_TEXT", "Stop");
        ZenlaroForegroundService service =
                Robolectric.buildService(ZenlaroForegroundService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        // The foreground notification is only read after idling service.looper, which runs the
        // work that onBind queued there.
        shadowOf(service.looper).idle();

        Notification sticky = shadowOf(service).getLastForegroundNotification();
        // With both client and push active, the text is the client text, then a comma and a line
        // break, then the push text.
        assertEquals("Client active,\nPush active", sticky.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop", sticky.actions[0].title.toString());
        // FLAG_ONGOING_EVENT is the Android flag that marks a notification as ongoing, which is
        // what makes it sticky.
        assertTrue((sticky.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // the client leaves while push goes on: only the push text stays
        new Messenger(binder).send(Message.obtain(null, 11, 12, 0));
        // The message is handled on the main looper, so that looper is idled before notification
        // 321 is read back from the NotificationManager shadow.
        shadowOf(Looper.getMainLooper()).idle();
        Notification pushOnly = shadowOf(service.getSystemService(android.app.NotificationManager.class)).getNotification(321);
        assertEquals("Push active", pushOnly.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // neither is active any more: the service stops itself
        new Messenger(binder).send(Message.obtain(null, 11));
        // Idling lets the handler act on the message, and isStoppedBySelf then records that the
        // service called stopSelf.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void afterTheStopActionALaterBindPutsTheServiceInTheForegroundAgain() {
        Intent intent = new Intent();
        // Only the two active texts are given here, with no channel name and no stop text, and the
        // service still posts its notification.
        intent.putExtra("KEY_FOREGROUND_NOTIFICATION_CLIENT_ACTIVE_TEXT", "Client active");
        intent.putExtra("KEY_FOREGROUND_NOTIFICATION_PUSH_ACTIVE_TEXT", "Push active");
        ZenlaroForegroundService service =
                Robolectric.buildService(ZenlaroForegroundService.class, intent).create().get();
        service.onBind(intent);
        shadowOf(service.looper).idle();

        // the user taps the notification's stop action while the client is still bound
        service.onStartCommand(new Intent(service, ZenlaroForegroundService.class).setAction("StopServiceAction"), 0, 2);
        // The stop action drops the foreground notification even though the client is still bound.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // A fresh bind after the stop, with its looper idled, posts a foreground notification
        // again.
        service.onBind(intent);
        shadowOf(service.looper).idle();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
