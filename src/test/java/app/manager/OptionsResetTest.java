package app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlaro.client.android.app.ZenlaroClientMain43;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Options reset and backup/restore, on a started client. */
@RunWith(RobolectricTestRunner.class)
public class OptionsResetTest {

    ServiceManager manager;
    File dir;

    @Before
    public void startClient() throws Exception {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        long end = System.currentTimeMillis() + 60000;
        while ((activity.startup == null || activity.startup.manager == null) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        this.manager = activity.startup.manager;
        assertNotNull(this.manager);
        this.dir = activity.getFilesDir();
    }

    @Test
    public void resetsMarkTheStoreForTheNextSync() throws Exception {
        this.manager.dataAccess.setLong(15, 0L);
        OptionsReset.resetDocuments(this.manager);
        assertEquals(4L, this.manager.dataAccess.getLongOrDefault(15, 0L));
        OptionsReset.resetMasterdata(this.manager);
        assertEquals(6L, this.manager.dataAccess.getLongOrDefault(15, 0L));
        OptionsReset.resetSoft(this.manager, null, false);
        assertEquals(7L, this.manager.dataAccess.getLongOrDefault(15, 0L));
    }

    @Test
    public void aBackupIsRestoredOnlyAsTheTypeItWasMadeAs() throws Exception {
        // The placeholder stands for the app's files folder.
        BackupRestore.backup("%SANDBOX%/backup.db", this.manager, true, false);
        String path = new File(this.dir, "backup.db").getAbsolutePath();
        File info = new File(path + ".ver");
        assertTrue(info.isFile());

        try (FileWriter writer = new FileWriter(info)) {
            writer.write("MD16");
        }
        try {
            BackupRestore.restore(path, this.manager, this.manager.syncHelper.getCustomOptionMap(), true, false);
            fail("a masterdata backup was restored as transactional data");
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("Mismatch of DBType"));
        }
    }
}
