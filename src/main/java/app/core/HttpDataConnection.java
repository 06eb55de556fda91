/*
 * Sends a byte array as an HTTP POST and returns the response body as a DataInput, optionally
 * through an HTTP proxy with basic proxy authentication. The connection, its response stream and
 * the last error text live in fields. openPost therefore starts with closeStreams, which drops
 * whatever an earlier call left open, so the caller must finish reading one response before the
 * next call. Progress goes to the listener as numbered states, and when a SyncQoS is given it
 * receives upload byte counts and wraps the response stream.
 */
package app.core;

import android.util.Base64;
import app.io.ConnectionInfo;
import app.io.CountingDataInput;
import app.io.TransferListener;
import app.io.TransportHolder;
import app.sync.SyncManager;
import app.sync.qos.SyncQoS;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Hashtable;

public class HttpDataConnection implements TransportHolder {
    public HttpURLConnection connection = null;
    public InputStream inputStream = null;
    public String lastError = null;

    /**
     * Drops only the connection; the input stream field and lastError are left as they are.
     */
    public void disconnect() {
        HttpURLConnection httpURLConnection = this.connection;
        if (httpURLConnection != null) {
            try {
                httpURLConnection.disconnect();
            } catch (Exception unused) {
            }
            this.connection = null;
        }
    }

    /**
     * Also clears lastError, so getLastError returns null until a later failure sets it again.
     */
    public void closeStreams() {
        InputStream inputStream2 = this.inputStream;
        if (inputStream2 != null) {
            try {
                inputStream2.close();
            } catch (Exception unused) {
            }
            this.inputStream = null;
        }
        HttpURLConnection httpURLConnection = this.connection;
        if (httpURLConnection != null) {
            try {
                httpURLConnection.disconnect();
            } catch (Exception unused2) {
            }
            this.connection = null;
        }
        this.lastError = null;
    }

    public String getLastError() {
        return this.lastError;
    }

    public DataInput openPost(String address, byte[] body, int connectTimeout, int readTimeout,
            ConnectionInfo connectionInfo, Hashtable hashtable, boolean flag, SyncQoS syncQoS,
            TransferListener transferListener) throws Exception {
        try {
            closeStreams();
            URL url = new URL(address);
            try {
                // This is a JVM-wide system property, so it affects every HttpURLConnection the
                // process opens afterwards.
                System.setProperty("http.keepAlive", "false");
                Proxy proxy = null;
                if (connectionInfo.isUsable()) {
                    proxy = new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress(connectionInfo.address, connectionInfo.port));
                }
                // This setting is static and applies to all HttpURLConnection instances, not only
                // this one.
                HttpURLConnection.setFollowRedirects(true);
                if (connectionInfo.isUsable() && proxy != null) {
                    this.connection = (HttpURLConnection) url.openConnection(proxy);
                } else {
                    this.connection = (HttpURLConnection) url.openConnection();
                }
                // The header value is "Basic " followed by the unwrapped Base64 of
                // "serviceName:url". It is sent only when a proxy is in use.
                if (connectionInfo.isNamedUsable() && proxy != null) {
                    this.connection.setRequestProperty("Proxy-Authorization", "Basic " + new String(Base64.encode(
                            (connectionInfo.serviceName + ":" + connectionInfo.url).getBytes(Charset.defaultCharset()), Base64.NO_WRAP),
                            Charset.defaultCharset()));
                }
                this.connection.setConnectTimeout(connectTimeout);
                this.connection.setReadTimeout(readTimeout);
                this.connection.setRequestMethod("POST");
                this.connection.setDoOutput(true);
                this.connection.setDoInput(true);
                // Chunked mode streams the body without a Content-Length header instead of
                // buffering it all first.
                this.connection.setChunkedStreamingMode(4096);
                // States 10, 11 and 12 mark the request being set up, the output stream being
                // open, and the body being sent. The listener must be a SyncManager, or the cast
                // throws.
                if (transferListener != null) {
                    ((SyncManager) transferListener).requestState(10);
                }
                OutputStream outputStream = this.connection.getOutputStream();
                try {
                    if (transferListener != null) {
                        ((SyncManager) transferListener).requestState(11);
                    }
                    // the body is written in chunks of 4096 bytes
                    int length = body.length;
                    int i3 = 0;
                    while (true) {
                        if (i3 >= length) {
                            break;
                        }
                        // The body is sent 4096 bytes at a time. For example, 10000 bytes go out
                        // as 4096, 4096 and then 1808. Exactly 8192 bytes go out as one full chunk
                        // and then a final 4096 through the else branch. An empty body writes
                        // nothing.
                        int i4 = length - i3;
                        if (i4 > 4096) {
                            outputStream.write(Arrays.copyOfRange(body, i3, i3 + 4096));
                            if (syncQoS != null && syncQoS.uploadActive) {
                                syncQoS.uploadMonitor.addBytes(4096);
                            }
                            // Only full chunks are flushed here; the last piece is pushed out when
                            // the stream is closed.
                            outputStream.flush();
                            i3 += 4096;
                        } else {
                            outputStream.write(Arrays.copyOfRange(body, i3, length));
                            if (syncQoS != null && syncQoS.uploadActive) {
                                syncQoS.uploadMonitor.addBytes(i4);
                            }
                            break;
                        }
                    }
                } finally {
                    outputStream.close();
                }
                if (transferListener != null) {
                    ((SyncManager) transferListener).requestState(12);
                }
                // For an HTTP error status, getInputStream throws an IOException, which leads to
                // state 2 below.
                this.inputStream = this.connection.getInputStream();
                // With a SyncQoS the stream is wrapped in CountingDataInput, which receives
                // syncQoS.
                if (syncQoS != null) {
                    return new CountingDataInput(new DataInputStream(this.inputStream), syncQoS);
                }
                return new DataInputStream(this.inputStream);
            } catch (IOException e) {
                if (transferListener != null) {
                    ((SyncManager) transferListener).requestState(2);
                }
                this.lastError = e.toString();
                throw e;
            } catch (Exception e) {
                if (transferListener != null) {
                    ((SyncManager) transferListener).requestState(1);
                }
                this.lastError = e.toString();
                throw e;
            }
        } catch (MalformedURLException e) {
            if (transferListener != null) {
                ((SyncManager) transferListener).requestState(1);
            }
            this.lastError = e.toString();
            throw e;
        }
    }
}
