/*
 * Keeps a JWT token fresh by polling. After a start command, refreshTask runs on handler every
 * refreshIntervalMs and checks the age of jwt.token in the app store directory. When that file is
 * missing or older than three hours, it calls fetchToken. fetchToken takes the user id and secret
 * from the startup settings and the endpoint from buildTokenUrl, then queues a Basic-auth request
 * on a new Volley queue; AuthTokenResponseHandler and AuthTokenErrorHandler handle the outcome.
 * The running flag, set in onCreate and cleared in onDestroy, ends the polling chain, and
 * onDestroy also stops the queue and deletes the token file.
 */
package com.zenlaro.client.android.services;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import app.client.ClientProxy;
import app.client.PropertiesStore;
import app.core.AppContext;
import app.external.AuthTokenErrorHandler;
import app.external.AuthTokenProxyConnection;
import app.external.AuthTokenResponseHandler;
import app.external.BasicAuthRequest;
import app.io.ConnectionInfo;
import app.manager.AppSettings;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Date;

/**
 * Service that periodically requests a JWT auth token from the server when the token
 * file jwt.token is missing or older than three hours.
 */

public class AuthTokenService extends Service
{
    public final static int START_FLAGS = 0;

    public final String logTag = getClass().getSimpleName();
    public boolean running;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the service, and refreshTask runs on that thread, not on a worker.
     */
    public Handler handler = new Handler();
    /**
     * At 60,000 ms the token age is re-checked once a minute, while the token itself is only
     * refetched after three hours.
     */
    public int refreshIntervalMs = 60 * 1000;

    private RequestQueue requestQueue;

    public Runnable refreshTask = new Runnable()
    {
        @Override
        public void run()
        {
            if (running) {

                try
                {
                    // Stays -1 when the file cannot be resolved or does not exist, which makes
                    // diff equal to now plus one millisecond and so always triggers a fetch.
                    long lastModified = -1;
                    File tokenFile = getTokenFile();

                    if (tokenFile != null && tokenFile.exists()) {
                        lastModified = tokenFile.lastModified();
                    }

                    // check token age
                    long diff = new Date().getTime() - lastModified;
                    // 60 * 60 * 3 * 1000 = 10,800,000 ms; a file last modified 3 h 1 min ago gives
                    // a larger diff and is refetched.
                    long tokenAgeMs = 60 /*s*/ * 60 /*m*/ * 3 /*h*/ * 1000; // max token age (3h) in milliseconds
                    if (diff > tokenAgeMs) { //token has expired
                        AuthTokenService.this.fetchToken();
                    }
                } catch (Exception e) {
                    Log.e(logTag, Log.getStackTraceString(e));
                }

                // Re-posting sits outside the try, so a failed check is logged and polling still
                // continues.
                handler.postDelayed(this, refreshIntervalMs);
            }
            else
            {
                handler.removeCallbacks(refreshTask);
                handler = null;
                stopSelf();
            }
        }
    };

    /**
     * Requests the JWT auth token from the server.
     */
    private void fetchToken()
    {
        // get the user credentials from the settings
        ClientProxy clientProxy = ClientProxy.getInstance();
        AppSettings settings = clientProxy.host.startup.config;

        // No request is made unless userId is positive and the secret is non-negative; otherwise
        // the method returns silently and the next poll tries again.
        long userId = settings.userId;
        long userAdr = settings.secret;

        // if the credentials are set, then fetch token
        if (userId > 0 && userAdr >= 0) {

            // build url for token
            String requestUrl = buildTokenUrl();

            if (requestUrl != null) {

                // Forms id:secret, which is Base64-encoded without line breaks for the Basic
                // credentials; for id 42 and secret 7 the plain string is 42:7.
                String credentials = userId + ":" + userAdr;
                String encodedCredentials = Base64.encodeToString(credentials.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);

                // use user credentials to get JWT token
                AuthTokenResponseHandler responseHandler = new AuthTokenResponseHandler(this);
                AuthTokenErrorHandler errorHandler = new AuthTokenErrorHandler(this);

                // 0 is the value of Volley's Request.Method.GET.
                BasicAuthRequest authTokenRequest = new BasicAuthRequest(this, 0, requestUrl,
                        responseHandler, errorHandler, encodedCredentials);

                ConnectionInfo connectionInfo = settings.proxySettings;

                // A queue left from an earlier fetch is stopped first, so only the newest queue
                // keeps its worker threads.
                if (requestQueue != null) {
                    requestQueue.stop();
                }
                // Usable proxy settings route the request through AuthTokenProxyConnection as the
                // HTTP stack; a null stack lets Volley pick its default.
                requestQueue = Volley.newRequestQueue(this,
                        connectionInfo != null && connectionInfo.isUsable() ?
                                new AuthTokenProxyConnection(this, connectionInfo) : null);
                requestQueue.add(authTokenRequest);
            }
        }
    }

    /**
     * @return The {@link File} storing the JWT token or null if an error occurred.
     */
    public final File getTokenFile()
    {
        File result = null;

        try {
            ClientProxy clientProxy = ClientProxy.getInstance();
            AppContext app = clientProxy.host.config;
            String appPath = app.getEngine().getStoreName();
            result = new File(appPath + File.separator + "jwt.token");
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }

        return result;
    }

    /**
     * Builds the URL used to request the JWT auth token.
     *
     * @return url for the token request or null if no sync URL is configured
     */
    public final String buildTokenUrl()
    {
        String result = null;

        try {
            ClientProxy clientProxy = ClientProxy.getInstance();
            PropertiesStore propertiesStore = (PropertiesStore) clientProxy.registry;
            String onPremiseUrl = propertiesStore.getProperty("SyncURL", null);

            // Without a SyncURL there is no server to ask, and fetchToken then skips the request.
            if (onPremiseUrl == null || onPremiseUrl.isEmpty()) {
                return null;
            }

            URL fullURL = new URL(onPremiseUrl);
            result = fullURL.getProtocol() + "://" + fullURL.getHost() +
                    (fullURL.getPort() == -1 ? "" : ":" + fullURL.getPort()) + "/ui/token-exchange/device";
        } catch (Exception e) {
            // A malformed SyncURL ends here with result still null, the same outcome as a missing
            // one.
            Log.e(logTag, "Couldn't get request url to fetch auth token");
        }

        return result;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy()
    {
        // Clearing running and removing pending callbacks stop the polling chain before the
        // request queue is shut down.
        running = false;
        handler.removeCallbacks(refreshTask);
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }

        // With the token file gone, the next start finds no file and fetches a new token on its
        // first run.
        File tokenFile = getTokenFile();
        if (tokenFile != null && tokenFile.exists()) {
            tokenFile.delete();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The first check runs right away, so a missing or old token is requested as soon as the
        // service starts.
        handler.post(refreshTask);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    @Override
    public void unbindService(ServiceConnection conn)
    {
        super.unbindService(conn);
    }
}
