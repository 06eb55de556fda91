/*
 * Buffers events in a persistent tape QueueFile and publishes them in batches. Callers bind with
 * EventStreamConnection, write JSON into it and call flush, which appends the buffered bytes as
 * one queue element while holding the queue's monitor. The first start command launches a single
 * event-publisher thread, which runs while the running flag is set. Every 30 seconds it reads all
 * queued elements into a Gson JsonArray and POSTs it with Basic credentials to the SyncURL host's
 * /event-service/v1/publish path. Sent elements leave the queue head only when PublishCallback
 * reports success, so a failed batch is sent again on a later cycle.
 */
package com.zenlaro.client.android.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import app.client.ClientProxy;
import app.client.PropertiesStore;
import app.core.AppContext;
import app.external.EventProxyConnection;
import app.io.ConnectionInfo;
import app.manager.AppSettings;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.squareup.tape.QueueFile;
import app.stream.StreamHandle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class EventService extends Service implements Runnable
{
    /**
     * Reassigned on every start command; its monitor is the lock that both flush and publishEvents
     * take before touching the file.
     */
    public QueueFile queue;
    public final IBinder binder = new EventBinder();

    /**
     * Set by onStartCommand and cleared in onDestroy; it keeps a second publisher thread from
     * starting and ends the publisher loop.
     */
    public AtomicBoolean running = new AtomicBoolean(false);

    private RequestQueue requestQueue;
    /**
     * The ConnectionInfo the current queue was built for, compared by reference in
     * getRequestQueue.
     */
    private ConnectionInfo requestQueueProxy;

    /**
     * Reuses the queue while the same ConnectionInfo object is passed; a different object, even
     * with equal content, stops the old queue and builds a new one, with a proxy stack only when
     * the settings are usable. Synchronized because the publisher thread and onDestroy both reach
     * requestQueue.
     */
    private synchronized RequestQueue getRequestQueue(ConnectionInfo connectionInfo)
    {
        if (requestQueue == null || requestQueueProxy != connectionInfo) {
            if (requestQueue != null) {
                requestQueue.stop();
            }
            requestQueue = Volley.newRequestQueue(this,
                    connectionInfo != null && connectionInfo.isUsable() ?
                            new EventProxyConnection(this, connectionInfo) : null);
            requestQueueProxy = connectionInfo;
        }
        return requestQueue;
    }

    private synchronized void stopRequestQueue()
    {
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The publisher loop sees the cleared flag only after its current sleep, so it can take up
        // to 30 seconds to exit.
        running.set(false);
        stopRequestQueue();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // getAndSet returns the previous value, so only the start command that flips false to true
        // starts a publisher.
        boolean alreadyRunning = running.getAndSet(true);

        try {
            // If opening fails, queue keeps its earlier value, null on the first start, in which
            // case publishEvents does nothing.
            queue = openQueue();
        } catch (Exception e) {
            Log.w("EventService", "fail to get queue file", e);
        }

        // Only one publisher thread is started; later start commands reuse it while the
        // running flag is set.
        if (!alreadyRunning) {
            Thread publisher = new Thread(this, "event-publisher");
            publisher.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public final QueueFile openQueue() throws Exception {
        ClientProxy clientProxy = ClientProxy.getInstance();
        AppContext app = clientProxy.host.config;
        String appPath = app.getEngine().getStoreName();
        // The file lives in the same app store directory as jwt.token, and queued elements stay on
        // disk until they are removed after a successful publish.
        File file = new File(appPath + File.separator + "event.queue");
        return new QueueFile(file);
    }

    @Override
    public void run()
    {
        while (running.get()) {
            try {
                // Sleeping before publishing means the first batch goes out 30 seconds after
                // start; an interrupt only skips one cycle while running stays true.
                Thread.sleep(30 * 1000);
                publishEvents();
            } catch (InterruptedException e) {
                Log.w("EventService", "event-publisher thread interrupted", e);
            } catch (IOException e) {
                Log.w("EventService", "fail to publish events", e);
            }
        }
    }

    public final void publishEvents() throws IOException
    {
        JsonParser parser = new JsonParser();
        JsonArray events = new JsonArray();

        int count;
        // Without an open queue there is nothing to read, and flush on the client side fails with
        // an IOException.
        if (queue == null) {
            return;
        }
        synchronized (queue) {
            synchronized (queue) {
                // count is taken under the same lock as the read below, so it equals the number of
                // elements put into events.
                count = queue.size();
            }

            if (count == 0) {
                return;
            }

            synchronized (queue) {
                // Each element must hold one JSON value; its bytes are decoded as UTF-8 and
                // appended to the batch in queue order.
                queue.forEach(new QueueFile.ElementReader() {
                    public void read(InputStream input, int length) throws IOException {
                    JsonElement elem = parser.parse(new InputStreamReader(input, "UTF-8"));
                    events.add(elem);
                    }
                });
            }
        }

        // removes the sent events from the queue once publishing succeeded
        PublishCallback callback = new PublishCallback() {
            public void onComplete(boolean success)
            {
                if (!success) {
                    return;
                }

                // Removes exactly count elements from the head. Elements flushed after the
                // snapshot sit behind them and stay: with 3 sent and a 4th added meanwhile,
                // success removes 3 and the 4th goes out in the next batch. On failure nothing is
                // removed.
                synchronized (queue) {
                    try {
                        for (int i = 0; i < count; i++) {
                            queue.remove();
                        }
                    } catch (IOException e) {
                        Log.w("EventService", "failed to remove item from queue file", e);
                    }
                }
            }
        };

        ClientProxy clientProxy = ClientProxy.getInstance();
        AppSettings settings = clientProxy.host.startup.config;
        long userId = settings.userId;
        long userAdr = settings.secret;
        // Without valid credentials or a SyncURL no request is made and the events stay queued for
        // the next cycle.
        if (userId > 0 && userAdr >= 0) {
            String requestUrl = null;

            try {
                PropertiesStore propertiesStore = (PropertiesStore) ClientProxy.getInstance().registry;
                String onPremiseUrl = propertiesStore.getProperty("SyncURL", null);
                if (onPremiseUrl != null && !onPremiseUrl.isEmpty()) {
                    URL fullURL = new URL(onPremiseUrl);
                    // Keeps scheme, host and explicit port of SyncURL and replaces its path with
                    // the publish endpoint.
                    requestUrl = fullURL.getProtocol() +
                            "://" + fullURL.getHost() +
                            (fullURL.getPort() == -1 ? "" : ":" + fullURL.getPort()) +
                            "/event-service/v1/publish";
                }
            } catch (Exception e) {
                Log.e("EventService", "couldn't get request url to fetch auth token");
            }

            if (requestUrl != null) {
                int eventCount =  events.size();
                String credentials = userId + ":" + userAdr;
                String encodedCredentials = Base64.encodeToString(credentials.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);
                EventResponseListener l = new EventResponseListener(this, callback);
                EventErrorListener errL = new EventErrorListener(this, callback);
                // 1 is the value of Volley's Request.Method.POST; the body is the JSON array text
                // of the batch, and both listeners receive callback to report the outcome.
                BasicAuthStringRequest req = new BasicAuthStringRequest(this, 1, requestUrl,
                        events.toString(),
                        l, errL, encodedCredentials);
                ConnectionInfo connectionInfo = settings.proxySettings;
                // The queue is looked up per batch, so a replaced proxy settings object takes
                // effect on the next publish.
                getRequestQueue(connectionInfo)
                        .add(req);
            }
        }
    }

    /**
     * Client side of the event stream: a ServiceConnection whose ByteArrayOutputStream buffer
     * collects written bytes. The caller binds the service with it, writes through
     * openOutputStream, calls flush to hand the bytes to the service queue, and calls close to
     * unbind.
     */
    public static class EventStreamConnection extends ByteArrayOutputStream implements StreamHandle, ServiceConnection
    {
        public final CountDownLatch connectedLatch;
        public EventService service;
        public Context context;

        public EventStreamConnection(Context context)
        {
            this.context = context;
            // Counted down on the first onServiceConnected; openOutputStream and flush wait on it
            // for at most 5 seconds.
            this.connectedLatch = new CountDownLatch(1);
        }

        @Override
        public OutputStream openOutputStream() throws IOException
        {
            try {
                // After the binding completes, this object itself is returned, so writes only fill
                // the in-memory buffer until flush is called.
                boolean isOk = connectedLatch.await(5, TimeUnit.SECONDS);
                if (!isOk) {
                    Log.w("EventStreamConnection", "connect to event service timeout");
                    throw new IOException("connect to event service timeout");
                }
                if (service != null) {
                    return this;
                } else {
                    Log.w("EventStreamConnection", "not connect to event service");
                    throw new IOException("not connect to event service");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Override
        public InputStream openInputStream() throws IOException
        {
            throw new IOException("do not support get input stream");
        }

        @Override
        public void close() throws IOException
        {
            // context is nulled after unbinding, so a second close does not unbind again.
            if (context != null) {
                context.unbindService(this);
                context = null;
            }
            service = null;
        }

        @Override
        public void flush() throws IOException
        {
            try {
                boolean isOk = connectedLatch.await(5, TimeUnit.SECONDS);
                if (!isOk) {
                    throw new IOException("connect to event service timeout");
                }
                EventService svc = service;
                if (svc != null) {
                    // The exception is thrown before reset, so the buffered bytes stay for a later
                    // flush.
                    if (svc.queue == null) {
                        throw new IOException("event queue not open");
                    }
                    // The whole buffer becomes a single queue element, which is why one flush
                    // should carry one complete JSON value.
                    byte[] data = toByteArray();
                    synchronized (svc.queue) {
                        String jsonData = new String(data, Charset.defaultCharset());
                        svc.queue.add(data);
                    }
                    // Emptying the buffer after the add keeps the same bytes from being queued
                    // again by the next flush.
                    reset();
                } else {
                    Log.w("EventStreamConnection", "already disconnect from event service");
                    throw new IOException("not connect to event service");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast needs the binder to be this service's EventBinder, as returned by onBind.
            EventBinder binder = (EventBinder) service;
            this.service = binder.getService();
            connectedLatch.countDown();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The latch stays counted down, so after a disconnect flush throws at once instead of
            // waiting.
            this.service = null;
        }
    }

    public class EventBinder extends Binder
    {
        /**
         * Returns the service instance itself, which lets a connection reach its queue directly.
         */
        EventService getService()
        {
            return EventService.this;
        }
    }

    public interface PublishCallback
    {
        /**
         * Called with true to drop the sent batch from the queue and with false to keep it for
         * another attempt.
         */
        void onComplete(boolean success);
    }
}
