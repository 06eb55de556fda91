/*
 * Runs the whole client against a StandInServer and checks real sync rounds through the service
 * manager's fields: the sync state code, the user id and secret, the loaded synevels and the
 * stores. It also reads what the server kept and logged. Most tests start their client through
 * ClientStart, and stop() ends it. The silent-login tests instead build the activity from an
 * intent and stop their own server. The last test drives the download rate monitor by hand, moving
 * its sample clock back instead of waiting.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.checksum.Checksum;
import app.core.AppContext;
import app.manager.ServiceManager;
import app.questions.CallbackDateView;
import app.questions.QuestionView;
import app.masterdata.MasterdataCbo;
import app.screen.MainMenuCategoryScreen;
import app.screen.SynevelLinearScreen;
import app.screen2.FullTextScreenView;
import app.store.AbstractRecordStore;
import app.sync.qos.RateMonitor;
import app.sync.qos.SyncQoS;
import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.ZenlaroClientMain43;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Sync rounds of the running client against the stand-in server: the registration, screens and
 * masterdata of the start, the login of a known user by its password checksum and the refusal of
 * a wrong one, the upload of finished screens' replies, and the rate monitors that end a slow
 * transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRoundTest {

    /**
     * Stays null in the silent-login tests, which never set it; stop() checks for null.
     */
    private ClientStart start;

    @After
    public void stop() {
        if (start != null) {
            start.stop();
        }
    }

    /** Starts the client and waits for the main menu, which the start shows after its sync. */
    private ServiceManager startToMainMenu() throws Exception {
        start = ClientStart.toMainMenu();
        // All later asserts read state through this service manager of the startup.
        return start.activity.startup.manager;
    }

    @Test
    public void theStartRegistersAndDownloadsTheScreensAndTheMasterdata() throws Exception {
        ServiceManager services = startToMainMenu();

        assertEquals(266, services.syncManager.state);
        // A new client (user 0) gets its user id and secret from the server.
        assertTrue(services.syncHelper.userId != 0L);
        // The screens of screens.txt, e.g. synevel 100 "Message", are loaded.
        assertNotNull(services.synevelService.itemsById.get(new Integer(100)));
        // Masterdata "red" of pool 1 is read from the engine's store status; the server put it
        // into the group "colours".
        MasterdataCbo red = ((AppContext) services.spiFactory).getEngine().getStoreStatus().readMasterdata(1L, "red");
        assertNotNull(red);
        assertEquals("colours", red.poolGroup);
    }

    /** Starts the client with a known user's id and the given password, as a silent sync (its intent). */
    private static ZenlaroClientMain43 logInSilently(String password) throws Exception {
        StandInServer server = ClientStart.serve();
        // The intent's action and extras carry user id 1 and the password in place of a
        // registration.
        Intent intent = new Intent("registersyncsilent")
                .putExtra("sp_participantId", 1L)
                .putExtra("sp_participantSecret", password);
        final ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class, intent).setup().get();
        try {
            // the silent sync ends the activity with a code of its outcome (none of them 0; a
            // client left running by an earlier test may finish this activity first)
            ClientStart.await(() -> activity.isFinishing() && shadowOf(activity).getResultCode() != 0);
        } finally {
            // The server is stopped whether the wait ends normally or throws.
            server.stop();
        }
        return activity;
    }

    @Test
    public void aKnownUserLogsInWithTheChecksumOfItsPassword() throws Exception {
        ZenlaroClientMain43 activity = logInSilently("demo");
        ServiceManager services = activity.startup.manager;

        assertEquals(1L, services.syncHelper.userId);
        // The secret kept is the checksum computed from the password, not the password itself.
        assertEquals(Checksum.compute("demo"), services.syncHelper.secret);
        // The server takes the secret: the round ends in success and brings the screens.
        assertEquals(266, services.syncManager.state);
        assertNotNull(services.synevelService.itemsById.get(new Integer(100)));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        final ZenlaroClientMain43 activity = logInSilently("wrong");
        ServiceManager services = activity.startup.manager;

        // The round fails and brings no screens; the silent sync ends with its failure code (2).
        assertEquals(798, services.syncManager.state);
        assertNull(services.synevelService.itemsById.get(new Integer(100)));
        assertEquals(2, shadowOf(activity).getResultCode());
    }

    /** Opens a synevel from the main menu, as its entry does, and gives the view of its question. */
    private QuestionView open(int synevel) throws Exception {
        final ZenlaroClientMain43 activity = start.activity;
        // Waits for the main menu before tapping. It then waits for a SynevelLinearScreen whose
        // view2 is set, because that view is what gets returned.
        ClientStart.await(() -> activity.visibleScreen instanceof MainMenuCategoryScreen);
        ClientStart.tapEntry(activity, synevel);
        ClientStart.await(() -> activity.screenManager.currentPage instanceof SynevelLinearScreen
                && ((SynevelLinearScreen) activity.screenManager.currentPage).view2 != null);
        return ((SynevelLinearScreen) activity.screenManager.currentPage).view2;
    }

    @Test
    public void theRepliesOfAFinishedScreenAreUploadedInTheNextRound() throws Exception {
        ServiceManager services = startToMainMenu();
        AbstractRecordStore store = ((AppContext) services.spiFactory).getEngine();

        // A text typed on the full text screen (103), then OK; a tap on the second day of the
        // date screen (105), which moves on; the basic question (100) confirmed with OK, its
        // answer empty.
        FullTextScreenView text = (FullTextScreenView) open(103);
        // requestFocus returns true only if the field took focus, and the test asserts this before
        // typing.
        assertTrue(text.textEdit.requestFocus());
        text.textEdit.setText("Alice");
        text.getFooterBar().okButton.performClick();
        ((CallbackDateView) open(105)).childViews.get(1).performClick();
        open(100).getFooterBar().okButton.performClick();
        // This round has to upload the three finished reply sets.
        start.syncFromMainMenu();

        assertEquals(266, services.syncManager.state);
        // The server acknowledged the three sets: nothing is left to upload.
        assertEquals(0, store.getSize());
        assertEquals("Alice", start.server.keptReplies(103).get("1/1"));
        assertEquals("Next day", start.server.keptReplies(105).get("1/2"));
        assertEquals("", start.server.keptReplies(100).get("1/1"));
        // and no error report came with them
        for (String entry : start.server.log) {
            assertFalse(entry, entry.startsWith("error"));
        }
    }

    @Test
    public void aReopenedClientKeepsItsLanguageAndSyncsItsAnswers() throws Exception {
        startToMainMenu();
        // The first start on fresh data asks for the language.
        assertTrue(start.languageAsked);
        // the language chosen reaches the texts
        assertEquals("en-gb", start.activity.startup.manager.platform.languageCode);
        // a sync from the main menu; its exit (203) ends the app, which starts again on the same
        // data: the language chosen at the first start is kept, its screen does not come again
        start.syncFromMainMenu();
        final ZenlaroClientMain43 first = start.activity;
        ((MainMenuCategoryScreen) first.visibleScreen).optionSelected(203);
        ClientStart.await(() -> first.isFinishing());
        // The client restarts against the same server and on the same local data.
        start = ClientStart.toMainMenu(start.server);
        assertFalse(start.languageAsked);
        assertEquals("en-gb", start.activity.startup.manager.platform.languageCode);
        FullTextScreenView text = (FullTextScreenView) open(103);
        assertTrue(text.textEdit.requestFocus());
        text.textEdit.setText("Bob");
        text.getFooterBar().okButton.performClick();
        start.syncFromMainMenu();

        assertEquals(266, start.activity.startup.manager.syncManager.state);
        assertEquals("Bob", start.server.keptReplies(103).get("1/1"));
    }

    @Test
    public void aDownloadSlowerThanTheMinimumRateEndsTheTransfer() throws Exception {
        ServiceManager services = startToMainMenu();
        SyncQoS qos = services.syncManager.errorTracker;

        // A minimum of 1000 kB/s; 1 kB arrives, and each sample sees one second more.
        qos.start(1024, 0f, 1000f, (byte) 0);
        qos.onBytesTransferred(1024);
        RateMonitor monitor = qos.downloadMonitor;
        for (int i = 0; i < 2; i++) {
            // Moving lastSampleTime back 1000 ms makes each checkRate see one more second pass
            // without any real waiting.
            monitor.lastSampleTime -= 1000L;
            monitor.checkRate();
        }
        // The first two samples give the transfer time to reach its speed.
        assertNull(qos.getViolation());
        monitor.lastSampleTime -= 1000L;
        monitor.checkRate();

        assertNotNull(qos.getViolation());
        // The third sample sets the violation with code 142 and clears the monitor's ticker, so
        // the monitor stops sampling.
        assertEquals(142, qos.getViolation().code);
        assertNull(monitor.ticker);
        // Cleared so the violation does not stay on the tracker.
        qos.clearViolation();
    }
}
