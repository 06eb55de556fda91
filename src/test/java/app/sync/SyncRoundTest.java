package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.access.DataAccessManager;
import app.checksum.Checksum;
import app.core.AppContext;
import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.MasterdataCbo;
import app.masterdata.Question;
import app.masterdata.Reply;
import app.masterdata.ReplyItem;
import app.screen.MainMenuCategoryScreen;
import app.store.AbstractRecordStore;
import app.sync.qos.RateMonitor;
import app.sync.qos.SyncQoS;
import app.util3.StringUtils2;
import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.app.ZenlaroClientMain43;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Sync rounds of the running client against the stand-in server: the registration, screens and
 * masterdata of the start, the login of a known user by its password checksum, the upload of a
 * finished screen's replies, and the rate monitors that end a slow transfer.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRoundTest {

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
        return start.activity.startup.manager;
    }

    @Test
    public void theStartRegistersAndDownloadsTheScreensAndTheMasterdata() throws Exception {
        ServiceManager services = startToMainMenu();

        assertEquals(266, services.syncManager.state);
        // A new client (user 0) gets its user id and secret from the server.
        assertTrue(services.syncHelper.userId != 0L);
        // The screens of screens.txt, e.g. synevel 100 "Basic question", are loaded.
        assertNotNull(services.synevelService.itemsById.get(new Integer(100)));
        MasterdataCbo red = ((AppContext) services.spiFactory).getEngine().getStoreStatus().readMasterdata(1L, "red");
        assertNotNull(red);
        assertEquals("colours", red.poolGroup);
    }

    @Test
    public void aKnownUserLogsInWithTheChecksumOfItsPassword() throws Exception {
        StandInServer server = ClientStart.serve();
        Intent intent = new Intent("registersyncsilent")
                .putExtra("sp_participantId", 1L)
                .putExtra("sp_participantSecret", "demo");
        final ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class, intent).setup().get();
        try {
            ClientStart.await(() -> activity.startup != null && activity.startup.manager != null
                    && activity.startup.manager.syncManager.attempts > 0
                    && activity.startup.manager.syncManager.isIdle());
        } finally {
            server.stop();
        }
        ServiceManager services = activity.startup.manager;

        assertEquals(1L, services.syncHelper.userId);
        assertEquals(Checksum.compute("demo"), services.syncHelper.secret);
        // The server takes the secret: the round ends in success and brings the screens.
        assertEquals(266, services.syncManager.state);
        assertNotNull(services.synevelService.itemsById.get(new Integer(100)));
    }

    @Test
    public void theRepliesOfAFinishedScreenAreUploadedInTheNextRound() throws Exception {
        ServiceManager services = startToMainMenu();
        AbstractRecordStore store = ((AppContext) services.spiFactory).getEngine();

        // What the screens do when question 1 of synevel 100 is answered and the synevel ends
        // (SynevelTransitionForwardResumeState, CycleState.releaseReplies, SynevelState.takeAnswer).
        DataAccessManager data = new DataAccessManager(services, 100, 0, 0, new byte[0][]);
        data.ensureLoaded(true);
        Question question = data.getSynevelById((short) 1);
        Answer answer = question.getAnswer((short) 1);
        byte[] iv = StringUtils2.deriveIv(data.key, question.key, new byte[] {0, 1});
        ReplyItem item = new ReplyItem(answer, answer.clientKey, "Alice", null, data.cipher, iv);
        Reply reply = new Reply((short) 1, (short) 1, (short) 1, (short) -2, (short) 100, new Date(), new byte[0][],
                new ReplyItem[] {item}, ((AppContext) services.spiFactory).cacheStore);
        data.replyBatch.insertQuestion(reply);
        data.submitCommand((short) 1, (short) 1, (short) 1, (short) -2, true);
        data.dispose();
        assertEquals(1, store.getSize());

        SyncManager sync = services.syncManager;
        assertTrue(sync.start2((byte) 1, null, null, 0, 0));
        ClientStart.await(() -> sync.attempts > 0 && sync.isIdle());

        assertEquals(266, sync.state);
        assertEquals(1, sync.uploadCount);
        // The server acknowledged the set: nothing is left to upload.
        assertEquals(0, store.getSize());
        // The server keeps the reply: synevel 100, which it sends again in that round, shows it back.
        data = new DataAccessManager(services, 100, 0, 0, new byte[0][]);
        data.ensureLoaded(true);
        assertEquals("Alice", data.getSynevelById((short) 1).getAnswer((short) 1).predefinedValue);
        data.dispose();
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
            monitor.lastSampleTime -= 1000L;
            monitor.checkRate();
        }
        // The first two samples give the transfer time to reach its speed.
        assertNull(qos.getViolation());
        monitor.lastSampleTime -= 1000L;
        monitor.checkRate();

        assertNotNull(qos.getViolation());
        assertEquals(142, qos.getViolation().code);
        assertNull(monitor.ticker);
        qos.clearViolation();
    }
}
