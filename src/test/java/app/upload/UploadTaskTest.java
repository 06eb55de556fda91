/*
 * One test writes a file a little over 3 MiB into the app's cache and points a TusClient at the
 * server's /dmut creation address. Resuming goes through a PreferencesStore over shared
 * preferences. The test seeds the store with an upload address the server does not know, then runs
 * UploadTask.makeAttempts. It expects a new upload at /dmut/1, stored under the file's
 * fingerprint, whose download equals the written bytes. Each test starts the server on port 0, so
 * the system picks a free port that getPort reports, and stops it afterwards.
 */
package app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.tus.java.client.TusClient;
import io.tus.java.client.TusUpload;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/** The resumable file upload that the upload service runs for each stored file, to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0, Paths.get("stubs/server/standin/screens.txt"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void storedFileIsUploadedAndAForgottenUploadIsCreatedAnew() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "photo.jpg");
        // 3 × 1,048,576 + 5 = 3,145,733 bytes, so with 1 MiB chunks the fourth and last chunk
        // holds only 5 bytes.
        byte[] content = new byte[3 * 1024 * 1024 + 5];
        for (int i = 0; i < content.length; i++) {
            // The cast wraps, so the byte pattern repeats every 256 bytes.
            content[i] = (byte) i;
        }
        Files.write(file.toPath(), content);
        String base = "http://127.0.0.1:" + server.getPort();
        TusClient client = new TusClient();
        client.setUploadCreationURL(new URL(base + "/dmut"));
        PreferencesStore store = new PreferencesStore(context.getSharedPreferences("tus", 0));
        // With resuming enabled, the client looks up the upload's fingerprint in this store before
        // creating a new upload.
        client.enableResuming(store);
        TusUpload upload = new TusUpload(file);
        // An earlier attempt left an upload URL that the server no longer knows (404).
        store.set(upload.getFingerprint(), new URL(base + "/dmut/gone"));

        UploadTask task = new UploadTask(new FileLocator(), file, client, upload);
        assertTrue(task.makeAttempts());

        // The store must now map the fingerprint to the first address the server hands out,
        // replacing the stale /gone entry.
        URL created = new URL(base + "/dmut/1");
        assertEquals(created, store.get(upload.getFingerprint()));
        // The server keeps the file, in its 1 MiB chunks: a later download gives it back whole.
        try (InputStream in = created.openStream()) {
            // readAllBytes reads until end of stream, so a short or long body fails the array
            // compare.
            assertArrayEquals(content, in.readAllBytes());
        }
    }
}
