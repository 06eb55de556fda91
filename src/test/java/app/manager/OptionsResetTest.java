package app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.files3.FileUtils;
import app.options.DateOptionDialog;
import app.screen.OptionScreen;
import app.storage.DocumentStorage;
import app.storage.SqlDataStore;
import dialog.SelectionDialogTest;
import ui.settings.ActionElement;

/** Options on a started client: reset from the options screen, backup/restore, documents' storage. */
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

    /**
     * The options screen shows its categories and entries as texts, not as their keys; the
     * documents' reset entry, confirmed in its dialog, marks the store for the next sync.
     */
    @Test
    public void aResetConfirmedOnTheOptionsScreenMarksTheStoreForTheNextSync() throws Exception {
        OptionScreen screen = SelectionDialogTest.openOptions(start.activity.screenManager);
        int reset = -1;
        for (int i = 0; i < screen.form.getCount(); i++) {
            String label = screen.form.getValueString(i);
            assertFalse(label, label.matches("[a-z]+(-[a-zA-Z]+)+"));
            if (screen.form.getSegment(i) instanceof ActionElement && "Reset the documents".equals(screen.form.getSegment(i).data)) {
                reset = i;
            }
        }
        assertTrue("no reset of the documents", reset >= 0);
        assertEquals("Synchronization", screen.form.getValueString(0));

        this.manager.dataAccess.setLong(15, 0L);
        screen.onItemSelected(reset, null);
        DateOptionDialog dialog = (DateOptionDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.textView.getText().toString().startsWith("Reset the documents?"));
        dialog.onClick(dialog.confirmButton);
        ClientStart.await(() -> this.manager.dataAccess.getLongOrDefault(15, 0L) == 4L);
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

    /**
     * With the documents on the SD card, switching back after the card is gone uses internal
     * storage again and marks the documents for the next sync.
     */
    @Test
    public void documentsGoBackToInternalStorageAfterTheCardIsGone() throws Exception {
        for (File cache : start.activity.getExternalCacheDirs()) {
            ShadowEnvironment.setExternalStorageRemovable(cache, true);
        }
        DocumentStorage documents = (DocumentStorage) ((SqlDataStore) this.manager.dataAccess).fileBackupHandler;
        documents.onError(5, Boolean.TRUE);
        assertEquals(documents.externalDocDir.getCanonicalPath(), documents.getUrl());

        FileUtils.deleteDirectory(documents.externalRoot);
        this.manager.dataAccess.setLong(15, 0L);
        documents.onResult(5, Boolean.FALSE);
        assertEquals(new File(this.dir, "docdata").getCanonicalPath(), documents.getUrl());
        assertEquals(4L, this.manager.dataAccess.getLongOrDefault(15, 0L));
    }
}
