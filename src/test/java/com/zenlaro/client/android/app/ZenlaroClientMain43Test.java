package com.zenlaro.client.android.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import app.menu.MainMenuCategory;
import app.screen.MainMenuCategoryScreen;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/** The client's start: the launcher activity, its startup thread and the first screen. */
@RunWith(RobolectricTestRunner.class)
public class ZenlaroClientMain43Test {

    @Test
    public void startReachesItsFirstScreen() throws Exception {
        StandInServer server = new StandInServer(0, Paths.get("stubs/server/standin/screens.txt"));
        try {
            // The client reads its server's address from properties.properties in its external
            // files folder.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
            dir.mkdirs();
            Files.write(new File(dir, "properties.properties").toPath(),
                    ("SyncURL=" + server.getSyncUrl() + "\n").getBytes(StandardCharsets.ISO_8859_1));

            ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();

            // The StartupThread builds the session in the background, registers with the server and
            // syncs; the main menu is then posted to the main thread.
            long end = System.currentTimeMillis() + 60000;
            while (!(activity.visibleScreen instanceof MainMenuCategoryScreen) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            assertTrue(activity.visibleScreen instanceof MainMenuCategoryScreen);
            assertSame(activity.screenManager.currentPage, activity.visibleScreen);
            assertTrue(activity.startup.runner.currentState instanceof MainMenuCategory);
            assertTrue(((MainMenuCategory) activity.startup.runner.currentState).hasAnyEntries());
            assertNotNull(activity.featureCodes);
        } finally {
            server.stop();
        }
    }

    @Test
    public void reportsTheCameraFeaturesOnlyWithACamera() {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).get();
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();

        shadowOf(manager).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        List<Byte> without = activity.getSupportedFeatureCodes(RuntimeEnvironment.getApplication());
        assertFalse(without.contains((byte) 10));
        assertFalse(without.contains((byte) 22));
        assertTrue(without.contains((byte) 0));
        assertTrue(without.contains((byte) 38));

        shadowOf(manager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        List<Byte> with = activity.getSupportedFeatureCodes(RuntimeEnvironment.getApplication());
        assertTrue(with.contains((byte) 10));
        assertTrue(with.contains((byte) 25));
    }
}
