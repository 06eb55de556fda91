/*
 * Holds a service's reply as text or raw bytes, which the caller writes into the public fields,
 * and exposes it as an input stream. Closing builds an explicit intent for the stored action and
 * starts a new thread running StopServiceTask, which posts the actual stopService call to the main
 * looper through StopServiceOnMainThread.
 */
package app.service.connection;

import android.content.Context;
import android.content.Intent;

import app.client.ClientProxy;
import app.intent.IntentResolver;
import app.stream.StreamHandle;
import app.util3.StringUtils2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class ServiceResponseStream implements StreamHandle {

    /**
     * Action string used on close to resolve the explicit intent of the service to stop.
     */
    public final String action;

    public String responseText;
    public byte[] responseBytes;

    public ServiceResponseStream(String action) {
        this.action = action;
    }

    /**
     * True when either field is non-empty, which is exactly when openInputStream returns instead
     * of throwing.
     */
    public boolean hasResponse() {
        return !StringUtils2.isEmpty(responseText) || !StringUtils2.isEmpty(responseBytes);
    }

    @Override
    public InputStream openInputStream() throws IOException {
        // Text takes precedence over bytes: with responseText "ok" and non-empty responseBytes,
        // the stream yields the default-charset bytes of "ok".
        if (!StringUtils2.isEmpty(responseText)) {
            return new ByteArrayInputStream(responseText.getBytes(Charset.defaultCharset()));
        }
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
        Context context = ClientProxy.getInstance().host.getApplicationContext();
        Intent intent = IntentResolver.resolveExplicit(new Intent(action), context);
        new Thread(new StopServiceTask(this, context, intent)).start();
    }
}
