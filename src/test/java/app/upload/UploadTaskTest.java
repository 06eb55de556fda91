package app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.tus.java.client.TusClient;
import io.tus.java.client.TusUpload;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resumable file upload that the upload service runs for each stored file. */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    private HttpServer server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // A tus server on loopback: POST /files creates an upload, PATCH (or POST with the override
        // header) appends at Upload-Offset, HEAD reports the offset of a known upload.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void handle(HttpExchange x) throws java.io.IOException {
        String method = x.getRequestMethod();
        String override = x.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (override != null) {
            method = override;
        }
        String path = x.getRequestURI().getPath();
        requests.add(method + " " + path);
        x.getResponseHeaders().add("Tus-Resumable", "1.0.0");
        if (method.equals("POST") && path.equals("/files")) {
            x.getResponseHeaders().add("Location", "/files/1");
            x.sendResponseHeaders(201, -1);
        } else if (method.equals("PATCH") && path.equals("/files/1")) {
            assertEquals(String.valueOf(received.size()), x.getRequestHeaders().getFirst("Upload-Offset"));
            InputStream in = x.getRequestBody();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                received.write(buf, 0, n);
            }
            x.getResponseHeaders().add("Upload-Offset", String.valueOf(received.size()));
            x.sendResponseHeaders(204, -1);
        } else {
            x.sendResponseHeaders(404, -1);
        }
        x.close();
    }

    @Test
    public void storedFileIsUploadedAndAForgottenUploadIsCreatedAnew() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "photo.jpg");
        byte[] content = new byte[3 * 1024 * 1024 + 5];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        TusClient client = new TusClient();
        client.setUploadCreationURL(new URL(base + "/files"));
        PreferencesStore store = new PreferencesStore(context.getSharedPreferences("tus", 0));
        client.enableResuming(store);
        TusUpload upload = new TusUpload(file);
        // An earlier attempt left an upload URL that the server no longer knows.
        store.set(upload.getFingerprint(), new URL(base + "/files/gone"));

        UploadTask task = new UploadTask(new FileLocator(), file, client, upload);
        assertTrue(task.makeAttempts());

        assertEquals("HEAD /files/gone", requests.get(0));
        assertEquals("POST /files", requests.get(1));
        assertArrayEquals(content, received.toByteArray());
        assertEquals(new URL(base + "/files/1"), store.get(upload.getFingerprint()));
    }
}
