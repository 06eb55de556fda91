package app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.io.ConnectionInfo;

import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The client's settings: what the options screen and the sync store is read back on the next start. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    @Test
    public void storedOptionsAndIdsAreReadBack() throws Exception {
        start = ClientStart.toMainMenu();
        ZenlaroClientMain43 activity = start.activity;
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
