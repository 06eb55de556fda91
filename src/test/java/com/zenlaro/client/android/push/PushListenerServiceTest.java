/*
 * Follows push listening from boot to the wire and checks the notification the service posts. The
 * first test saves a push configuration and lets the boot receiver schedule an alarm. It passes
 * the alarm's saved intent to the start receiver, builds the service from the intent that receiver
 * started, and reads the datagram the service sends to a loopback socket. The second test builds
 * the service alone, posts a notification for a hand-made ExtendedSynevel and follows its delete
 * intent to the dismissed receiver.
 */
package com.zenlaro.client.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.masterdata.ExtendedSynevel;
import app.push.PushAlarmHelper;
import app.serial.SerialCodec;

import com.zenlaro.client.android.app.NotificationDismissedReceiver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push listening: the boot alarm, its receiver starting the service, the registration with the push host. */
@RunWith(RobolectricTestRunner.class)
public class PushListenerServiceTest {

    @Test
    public void bootSchedulesTheListenerWhichRegistersWithThePushHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host is loopback so the registration stays on this machine. The 42 saved here comes
        // back as the varlong read after the first byte of the packet.
        PushAlarmHelper.savePushConfig(app, 99L, "127.0.0.1", 42L, 5, 6);
        PushAlarmHelper.setListenerActive(app, true);

        new PushListenerSchedulingReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm's PendingIntent is unwrapped to the Intent it was built from, which must
        // target the start receiver.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PushListenerStartServiceReceiver.class.getName(), fired.getComponent().getClassName());

        new PushListenerStartServiceReceiver().onReceive(app, fired);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PushListenerService.class.getName(), start.getComponent().getClassName());

        // try-with-resources closes the socket even if receive fails. The 10-second timeout turns
        // a missing packet into a SocketTimeoutException instead of a hang.
        try (DatagramSocket host = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 31338))) {
            host.setSoTimeout(10000);
            // startCommand(0, 1) passes flags 0 and start id 1, as Android does on a first start.
            PushListenerService service = Robolectric.buildService(PushListenerService.class, start)
                    .create().startCommand(0, 1).get();
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            host.receive(packet);
            // The service is destroyed as soon as the packet has arrived, before its bytes are
            // parsed.
            service.onDestroy();

            // Only the received length is read; the rest of the 1024-byte buffer is ignored.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
            assertEquals(16, in.readByte());
            assertEquals(42L, SerialCodec.readVarLong(in));
            assertEquals(4, SerialCodec.readByteArray(in).length);
            assertNotNull(SerialCodec.readByteArray(in));
            // The last byte is checked on the raw buffer at getLength() - 1, not through the
            // stream.
            assertEquals((byte) 255, packet.getData()[packet.getLength() - 1]);
        }
    }

    @Test
    public void dismissingThePushNotificationReachesTheDismissedReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PushListenerService service = Robolectric.buildService(PushListenerService.class).create().get();
        ExtendedSynevel synevel = new ExtendedSynevel();
        synevel.muid = 7;
        // key is empty and keyParts holds two parts. The expected text joins the parts with a
        // hyphen, so "A" and "B" give "A-B".
        synevel.key = new byte[0];
        synevel.titleBytes = "Title".getBytes(StandardCharsets.UTF_8);
        synevel.keyParts = new byte[][] {"A".getBytes(StandardCharsets.UTF_8), "B".getBytes(StandardCharsets.UTF_8)};

        // muid and the second argument are both 7. The notification is then looked up under 7, and
        // its delete intent must carry notificationID 7.
        service.showNotification(synevel, 7, false, false);

        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("A-B", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // deleteIntent is the PendingIntent Android fires when the user dismisses the
        // notification; its saved intent must name the dismissed receiver.
        Intent dismissed = shadowOf(posted.deleteIntent).getSavedIntent();
        assertEquals(NotificationDismissedReceiver.class.getName(), dismissed.getComponent().getClassName());
        assertEquals(7, dismissed.getIntExtra("notificationID", -1));
    }
}
