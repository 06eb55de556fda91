/*
 * Wraps an Intent as a StreamHandle whose close() stops the service that intent names, using the
 * application context of the ClientProxy singleton's host. Unlike ServiceResponseStream, the stop
 * happens at once on whatever thread calls close(), with no hand-off to the main looper.
 */
package app.service.connection;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.client.ClientProxy;
import app.stream.StreamHandle;
import app.util3.StringUtils2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class IntentServiceConnection implements StreamHandle {

    /**
     * The intent passed to stopService on close; it decides which service is stopped.
     */
    public final Intent intent;

    public IntentServiceConnection(Intent intent) {
        this.intent = intent;
    }

    @Override
    public InputStream openInputStream() throws IOException {
        String responseText = null;
        if (!StringUtils2.isEmpty(responseText)) {
            return new ByteArrayInputStream(responseText.getBytes(Charset.defaultCharset()));
        }
        byte[] responseBytes = null;
        if (!StringUtils2.isEmpty(responseBytes)) {
            return new ByteArrayInputStream(responseBytes);
        }
        throw new IOException("No response received from service.");
    }

    @Override

    public OutputStream openOutputStream() throws IOException {

        return null;
    }

    @Override
    public void close() throws IOException {
        Log.i("fieldapp", "ServiceConnectionInternal, close()");
        Context context = ClientProxy.getInstance().host.getApplicationContext();
        context.stopService(intent);
    }
}
