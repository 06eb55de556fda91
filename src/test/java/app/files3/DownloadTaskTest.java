/*
 * Runs DownloadTask against servers on the loopback interface: a redirect followed to a 3000-byte
 * file, a chunked response cut off after its first chunk, and a proxy that is the only server that
 * can answer. Each test gives the task an anonymous DownloadSource that supplies the URL, a
 * FileOutputStream on a temp file and the proxy settings, and records progress and completion. The
 * test thread calls doInBackground and then onPostExecute directly, in that order. Each test then
 * checks the bytes on disk and the recorded callbacks.
 */
package app.files3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import app.io.ConnectionInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The download that the PDF and video screens start for a document, from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {

    @Test
    public void savesTheFileAfterOneRedirectAndReportsProgress() throws Exception {
        final byte[] body = new byte[3000];
        for (int i = 0; i < body.length; i++) {
            // The cast wraps past 127, so the bytes run 0..127, -128..-1 and repeat. A reordered
            // or shifted copy would then fail the array comparison.
            body[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, so the redirect and the request URL read it
        // back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/old", exchange -> {
            exchange.getResponseHeaders().add("Location", "http://127.0.0.1:"
                    + server.getAddress().getPort() + "/doc.pdf");
            // A length of -1 tells HttpServer that the 302 has no body, so the client only gets
            // the Location header.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/doc.pdf", exchange -> {
            // Declaring the full 3000 bytes up front sends a fixed-length response rather than a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            final File target = File.createTempFile("download", ".pdf");
            final URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/old");
            final List<Integer> progress = new ArrayList<>();
            // A one-element array lets the anonymous source set the flag, because captured locals
            // must be effectively final.
            final boolean[] completed = {false};
            DownloadTask task = new DownloadTask();
            DownloadTask.DownloadSource source = new DownloadTask.DownloadSource() {
                public URL getDownloadURL() { return url; }
                public FileOutputStream getOutputFile() {
                    try {
                        // Each call opens a new stream that truncates the temp file, so the file
                        // holds only what the task writes through it.
                        return new FileOutputStream(target);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                public ConnectionInfo getProxySettings() {
                    return new ConnectionInfo("", -1, "", "", false, false, false, false, false, false);
                }
                public void onProgress(int value) { progress.add(value); }
                public void onComplete() { completed[0] = true; }
            };

            task.doInBackground(source);
            // Runs whatever the task posted to the main looper before onPostExecute is called by
            // hand.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            task.onPostExecute(null);

            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
            // The task's url field must hold the redirect target, not the /old path it started
            // from.
            assertEquals("/doc.pdf", task.url.getPath());
            assertTrue(completed[0]);
            // The last progress value reported is 100, whatever values came before it.
            assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A connection that breaks off in the body leaves an empty file, which the PDF and video
     * screens show as a failed download, not a partial file that they would open.
     */
    @Test
    public void aBrokenDownloadLeavesAnEmptyFile() throws Exception {
        // A raw socket server is used because the response must be cut off mid-body, which
        // HttpServer would not do.
        final ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        Thread answers = new Thread(() -> {
            try {
                // Keeps answering every connection the same way. The loop only ends when
                // server.close() makes accept throw, and that exception is swallowed.
                while (true) {
                    try (Socket socket = server.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "US-ASCII"));
                        String line;
                        // Reads and discards the request headers up to the blank line that ends
                        // them.
                        while ((line = request.readLine()) != null && !line.isEmpty()) { }
                        OutputStream out = socket.getOutputStream();
                        out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n".getBytes("US-ASCII"));
                        out.write(new byte[1000]);
                        out.write("\r\n".getBytes("US-ASCII"));
                        // The socket closes after this chunk without the zero-length last chunk,
                        // so the client sees the body end early.
                        out.flush();
                    }
                }
            } catch (Exception closed) {
            }
        });
        answers.start();
        try {
            final File target = File.createTempFile("download", ".pdf");
            final URL url = new URL("http://127.0.0.1:" + server.getLocalPort() + "/doc.pdf");
            final boolean[] completed = {false};
            DownloadTask task = new DownloadTask();
            task.doInBackground(new DownloadTask.DownloadSource() {
                public URL getDownloadURL() { return url; }
                public FileOutputStream getOutputFile() {
                    try {
                        return new FileOutputStream(target);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                public ConnectionInfo getProxySettings() {
                    return new ConnectionInfo("", -1, "", "", false, false, false, false, false, false);
                }
                public void onProgress(int value) { }
                public void onComplete() { completed[0] = true; }
            });
            task.onPostExecute(null);

            // Completion is still reported for a failed transfer; only the file contents show the
            // failure.
            assertTrue(completed[0]);
            // A length of 0 means nothing from the partial body may stay in the file.
            assertEquals(0, target.length());
        } finally {
            server.close();
        }
    }

    /** With a proxy set, the body comes through that proxy, not over a second, direct connection. */
    @Test
    public void readsTheFileThroughTheProxySet() throws Exception {
        final byte[] body = "%PDF-1.4 through the proxy".getBytes("UTF-8");
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        proxy.createContext("/doc.pdf", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        proxy.start();
        try {
            final File target = File.createTempFile("download", ".pdf");
            // Nothing listens on port 1, so only the proxy can answer.
            final URL url = new URL("http://127.0.0.1:1/doc.pdf");
            final int proxyPort = proxy.getAddress().getPort();
            DownloadTask task = new DownloadTask();
            task.doInBackground(new DownloadTask.DownloadSource() {
                public URL getDownloadURL() { return url; }
                public FileOutputStream getOutputFile() {
                    try {
                        return new FileOutputStream(target);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
                public ConnectionInfo getProxySettings() {
                    // Points the proxy settings at the HttpServer. It receives the request for
                    // /doc.pdf and serves the body, since port 1 in the URL cannot answer.
                    return new ConnectionInfo("127.0.0.1", proxyPort, "", "", false, false, false, false, false, false);
                }
                public void onProgress(int value) { }
                public void onComplete() { }
            });

            // Matching bytes show the body came from the proxy's handler.
            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        } finally {
            proxy.stop(0);
        }
    }
}
