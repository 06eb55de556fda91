package app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.io.ConnectionInfo;

import com.zenlaro.client.android.app.ZenlaroClientMain43;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The client's settings: what the options screen and the sync store is read back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void storedOptionsAndIdsAreReadBack() throws Exception {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        long end = System.currentTimeMillis() + 60000;
        while ((activity.startup == null || activity.startup.manager == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        ServiceManager manager = activity.startup.manager;
        AppSettings settings = manager.syncHelper;

        // No proxy until one is set: the connections read an unusable one, never null.
        assertFalse(settings.getCommunicationSettings().isUsable());
        settings.setProxySettings(new ConnectionInfo("proxy.local", 3128, "user", "secret", false, false, false, false, false, false));
        settings.setSyncIds(12L, 34L);
        settings.setPushEnabled(true);
        settings.store.putBoolean(8, false);
        settings.store.putLong(6, 15 * 60000L);
        settings.store.putInt(212, 120);

        AppSettings reloaded = new AppSettings(manager, activity.startup);
        assertEquals(12L, reloaded.userId);
        assertEquals(34L, reloaded.secret);
        assertTrue(reloaded.isPushEnabled());
        assertFalse(reloaded.isRingtoneEnabled());
        assertEquals(15 * 60000L, reloaded.syncTimeout);
        assertEquals(15, ((Integer) reloaded.getAutosyncTimeout()).intValue());
        assertEquals(120, reloaded.getFontSizeMultiplicator());
        assertTrue(reloaded.getCommunicationSettings().isNamedUsable());
        assertEquals("proxy.local", reloaded.proxySettings.address);
        assertEquals(3128, reloaded.proxy.port);
    }
}
