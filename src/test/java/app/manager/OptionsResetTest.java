package app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import com.zenlaro.client.android.app.ClientStart;

import java.io.File;
import java.io.FileWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Options reset and backup/restore, on a started client. */
@RunWith(RobolectricTestRunner.class)
public class OptionsResetTest {

    ClientStart start;
    ServiceManager manager;
    File dir;

    @Before
    public void startClient() throws Exception {
        start = ClientStart.toMainMenu();
        this.manager = start.activity.startup.manager;
        this.dir = start.activity.getFilesDir();
    }

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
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
        File info = new File(this.dir, "backup.db.ver");
        assertTrue(info.isFile());

        try (FileWriter writer = new FileWriter(info)) {
            writer.write("MD16");
        }
        this.manager.dataAccess.setLong(15, 0L);
        try {
            BackupRestore.restore("%SANDBOX%/backup.db", this.manager, this.manager.syncHelper.getCustomOptionMap(), true, false);
            fail("a masterdata backup was restored as transactional data");
        } catch (Exception expected) {
            // every refusal of the info file is reported as an unknown db version
            assertTrue(expected.getMessage(), expected.getMessage().startsWith("Cannot restore a backup with unknown db version MD16"));
        }
        assertEquals(0L, this.manager.dataAccess.getLongOrDefault(15, 0L));
    }
}
