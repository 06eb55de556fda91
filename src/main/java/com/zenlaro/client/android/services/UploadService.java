/*
 * Runs a background thread that, about once a minute, uploads pending files from a local folder to
 * a tus resumable-upload endpoint. Each pass reloads settings keyed by the organisation's system
 * ID, checks connectivity against the Wi-Fi-only setting, takes the upload URL from masterdata or
 * derives it from the sync URL, and builds Basic credentials from the stored user ID and secret. A
 * file is sent only when a .meta file has a matching data file; both are deleted after success,
 * and the pass stops at the first failure. The running flag, set in onCreate and cleared in
 * onDestroy, ends the loop, and the shared uploading flag makes a pass return early while an
 * upload is marked in progress.
 */
package com.zenlaro.client.android.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import app.client.ClientProxy;
import app.client.PropertiesStore;
import app.io.ConnectionInfo;
import app.core.AppContext;
import cipher.ActionResolver;
import app.files3.FileUtils;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.masterdata.MasterdataCbo;
import app.upload.FileLocator;
import app.upload.PreferencesStore;
import app.upload.UploadTask;

import io.tus.java.client.TusClient;
import io.tus.java.client.TusExecutor;
import io.tus.java.client.TusUpload;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadService extends Service {

    private static final String TAG = "UploadService";
    public static final int EMPTY_INDEX = 0;

    /**
     * Worker loop; exceptions from a pass are logged so one failed pass does not end the thread.
     */
    public class UploadWorker extends Thread {
        @Override
        public void run() {
            while (running) {
                try {
                    uploadPendingFiles();
                } catch (Exception e) {
                    Log.e(TAG, "Exception: " + e.getMessage(), e);
                }
                if (running) {
                    try {
                        synchronized (this) {
                            // Sleeps up to 60 seconds on the worker's own monitor; a notify on
                            // this thread object would start the next pass early, and the loop
                            // re-checks running afterwards.
                            wait(60000);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Exception: " + e.getMessage(), e);
                    }
                }

            }
        }

        /**
         * Defaults to true when the setting cannot be read, so uploads wait for Wi-Fi; any stored
         * value other than "true" (case-insensitive) turns the restriction off.
         */
        public final boolean isWifiOnly() {
            boolean result = true;
            String WiFiOnly = readSettingValue(poolId, wifiOnlyKey, "Enabled");
            Log.i(TAG, "WiFi only = " + WiFiOnly);
            if (WiFiOnly != null)
                result = Boolean.parseBoolean(WiFiOnly);
            return result;
        }

        public final void uploadPendingFiles() throws Exception {
            // Settings are reloaded on every pass so changed keys or pool take effect without
            // restarting the service.
            loadUploadSettings();
            ConnectivityManager connectivityManager = (ConnectivityManager) ClientProxy.getInstance().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            boolean connected = false;

            // API 23 and later read the transport from NetworkCapabilities, older releases from
            // NetworkInfo; in both branches a Wi-Fi link counts as connected, and isWifiOnly is
            // only consulted for other transports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    // connected to the internet
                    NetworkCapabilities activeNetworkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    if (activeNetworkCapabilities != null) {
                        if (activeNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || !isWifiOnly())
                            connected = true;
                    }
                }
            } else {
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || !isWifiOnly())
                        connected = true;
                }
            }

            if (!connected)
                return;

            // Another upload is marked in progress, so this pass ends without scanning.
            if (uploadManager.uploading)
                return;

            // Build upload url
            String uploadURL = readSettingValue(poolId, uploadUrlKey, "uploadURL");
            // Fallback when masterdata has no upload URL: keep the scheme, host and explicit port
            // of the SyncURL property and replace its path, so a SyncURL with port 8443 yields the
            // same scheme and host plus ":8443/dmut", while one without a port (getPort returns
            // -1) yields only scheme, host and "/dmut".
            if (uploadURL == null || uploadURL.isEmpty()) {
                String syncUrlString = ((PropertiesStore) ClientProxy.getInstance().registry)
                        .getProperty("SyncURL", null);
                if (syncUrlString != null && !syncUrlString.isEmpty()) {
                    URL syncUrl = null;
                    try {
                        syncUrl = new URL(syncUrlString);
                        uploadURL = "" +
                                syncUrl.getProtocol() +
                                "://" +
                                syncUrl.getHost() +
                                ((syncUrl.getPort() != -1) ? ":" + syncUrl.getPort() : "") +
                                "/dmut";
                    } catch (MalformedURLException ignore) {
                        uploadURL = null;
                    }
                } else {
                    uploadURL = null;
                }
            }

            Log.i(TAG, "Upload URL=" + uploadURL);
            // No usable URL from either source, so the pass is skipped and retried on the next
            // wake-up.
            if (uploadURL == null || uploadURL.isEmpty())
                return;

            ServiceManager sm = ClientProxy.getInstance().host.startup.manager;
            AppSettings settings = sm.syncHelper;
            long userId = settings.userId;
            long secret = settings.secret;
            // Uploads need a positive user ID and a non-negative secret; otherwise the pass ends
            // before any file is touched.
            boolean loginEnabled = (userId > 0) && (secret != Long.MIN_VALUE) && (secret >= 0);
            if (!loginEnabled)
                return;

            // NO_WRAP keeps the encoded pair free of line breaks, which would break the header
            // value; user 12 with secret 345 encodes the bytes of "12:345".
            String credentials = Base64.encodeToString(
                (userId + ":" + secret).getBytes(Charset.defaultCharset()), Base64.NO_WRAP);

            // Collect meta files whose data file still exists
            List<File> metaList = new ArrayList<>();
            // The folder path comes from the engine's remote-service URL; listFiles returns null
            // if it is not a readable directory, which leaves the list empty.
            String uploadPath = ((AppContext) ClientProxy.getInstance().host.startup.manager.spiFactory)
                    .getEngine().getRemoteService().getUrl();
            File[] files = new File(uploadPath).listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String name = file.getName();
                        int dotIndex = name.lastIndexOf('.');
                        // dotIndex > 0 gives names like ".meta" no extension, so only names with
                        // text before the last dot qualify; the comparison ignores case, so
                        // "a.META" counts.
                        String extension = dotIndex > 0 ? name.substring(dotIndex + 1) : "";
                        if (extension.equalsIgnoreCase("meta")) {
                            // Meta files whose data file is missing are skipped rather than
                            // uploaded.
                            File dataFile = uploadManager.getDataFile(file);
                            if (dataFile != null && dataFile.exists())
                                metaList.add(file);
                        }
                    }
                }
            }

            // Upload each meta file; stop at the first failure
            for (File metaFile : metaList) {

                // Checked before each file so a destroyed service stops between uploads.
                if (!running)
                    return;

                ConnectionInfo proxySettings = settings.proxySettings;

                boolean result = false;
                try {
                    // Set here and cleared in finally, so the flag is reset even when the upload
                    // throws.
                    uploadManager.uploading = true;
                    URL url = new URL(uploadURL);
                    // Upload URLs are kept in the "tus" shared preferences so an interrupted
                    // upload of the same file can resume, and the stored fingerprint is removed
                    // once an upload succeeds.
                    SharedPreferences preferences = ClientProxy.getInstance().host.getSharedPreferences("tus", Context.MODE_PRIVATE);
                    TusClient uploadClient = new TusClient();
                    uploadClient.setUploadCreationURL(url);
                    PreferencesStore urlStore = new PreferencesStore(preferences);
                    uploadClient.enableResuming(urlStore);
                    uploadClient.enableRemoveFingerprintOnSuccess();
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Basic " + credentials);
                    // A Proxy-Authorization header is added only when both proxy checks pass; its
                    // Basic value is built from the proxy settings' serviceName and url fields
                    // encoded as UTF-8.
                    if (proxySettings.isUsable() && proxySettings.isNamedUsable()) {
                        headers.put("Proxy-Authorization", "Basic " + Base64.encodeToString(
                                (proxySettings.serviceName + ":" + proxySettings.url).getBytes("UTF-8"), Base64.NO_WRAP));
                    }
                    uploadClient.setHeaders(headers);
                    File dataFile = uploadManager.getDataFile(metaFile);
                    if (dataFile != null) {
                        TusUpload upload = new TusUpload(dataFile);
                        Map<String, String> metadata = uploadManager.readMetadata(metaFile);
                        // fileName is put into the metadata read from the meta file, overriding
                        // any entry with the same key.
                        metadata.put("fileName", dataFile.getName());
                        upload.setMetadata(metadata);
                        TusExecutor executor = new UploadTask(uploadManager, dataFile, uploadClient, upload);
                        executor.setDelays(FileLocator.RETRY_DELAYS);
                        // Only a true result from makeAttempts deletes the data and meta files and
                        // marks this file done.
                        if (executor.makeAttempts()) {
                            FileUtils.deleteFile(dataFile);
                            FileUtils.deleteFile(metaFile);
                            result = true;
                        }
                    }
                } catch (Exception e) {
                    Log.e("FileUpload", "Upload fail for meta file " + metaFile.getAbsolutePath() + ": "
                            + e.getLocalizedMessage(), e);
                } finally {
                    uploadManager.uploading = false;
                }

                // The first failed file ends the pass, so later files wait for the next wake-up.
                if (!result)
                    break;
            }
        }

        /**
         * Reads a named masterdata record from the given pool, decrypts its payload with the
         * cipher resolved from the service manager's keys, and returns the String stored under key
         * in its keyValuePairs map. Returns null when the record, cipher, map or value is missing
         * or when any step throws; a non-String value makes the cast throw, which is caught the
         * same way.
         */
        public final String readSettingValue(long poolId, String md, String key) {
            try {
                ServiceManager sm = ClientProxy.getInstance().host.startup.manager;
                AppContext appCtx = (AppContext) sm.spiFactory;
                MasterdataCbo mdCbo = appCtx.getEngine().getMasterdataStore().readMasterdata(poolId, md);
                if (mdCbo == null)
                    return null;
                ActionResolver payloadCrypt = ServiceManager.resolveCipher(mdCbo, null, sm.keys);
                if (payloadCrypt == null)
                    return null;
                mdCbo.unpackData(appCtx.cipher, payloadCrypt);
                Object data = mdCbo.dataObject;
                if (data instanceof Map) {
                    Object keyValuePairs = ((Map) data).get("keyValuePairs");
                    if (keyValuePairs instanceof Map) {
                        Object value = ((Map) keyValuePairs).get(key);
                        if (value != null)
                            return (String) value;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception while define uploadUrl: " + Log.getStackTraceString(e));
            }

            return null;
        }
    }

    /**
     * Shared with UploadTask and used for data-file lookup, metadata reading and the uploading
     * flag.
     */
    public FileLocator uploadManager = new FileLocator();
    public Thread uploadThread;
    /**
     * Masterdata names rebuilt by loadUploadSettings; poolId stays -1 until a pool holding the URL
     * record is found.
     */
    public String uploadUrlKey = "";
    public String wifiOnlyKey = "";
    public long poolId = -1;
    /**
     * Set in onCreate and cleared in onDestroy; the worker thread reads it to decide whether to
     * keep looping.
     */
    public boolean running;

    /**
     * Returns the highest pool ID that holds masterdata named md, or -1. IDs are read in ascending
     * order and each match overwrites the previous one, so with pools 1, 3 and 7 where only 1 and
     * 3 hold the record, 3 is returned.
     */
    public final long findPoolId(String md) throws Exception {
        String query = "SELECT distinct(poolId) FROM MasterdataAck ORDER BY poolId";
        Cursor c = ((AppContext) ClientProxy.getInstance().host.startup.manager
            .spiFactory).getEngine().getMasterdataStore().database.rawQuery(query, null);

        long poolId = -1;
        long[] poolIds;

        try {
            // The array is sized from the row count before iterating, and the cursor is closed in
            // finally even if reading fails.
            poolIds = new long[c.getCount()];

            int idx = 0;
            while (c.moveToNext()) {
                poolIds[idx++] = c.getLong(0);
            }
        } finally {
            c.close();
        }

        for (long aPoolId : poolIds) {
            MasterdataCbo mdCbo = ((AppContext) ClientProxy.getInstance().host.startup.manager.
                spiFactory).getEngine().getMasterdataStore().readMasterdata(aPoolId, md);
            if (mdCbo != null) {
                poolId = aPoolId;
            }
        }

        return poolId;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        loadUploadSettings();
        // Repeated start commands reuse a live worker; a new one is created only if none exists or
        // the previous thread has ended.
        if (uploadThread == null || !uploadThread.isAlive()) {
            uploadThread = new UploadWorker();
            uploadThread.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public final void loadUploadSettings() {
        try {
            try {
                // Properties are cleared and reloaded from storage so WebserviceSystemID reflects
                // current values; a failed reload is swallowed and the lookup below proceeds with
                // whatever the registry then holds.
                PropertiesStore registry = (PropertiesStore) ClientProxy.getInstance().registry;
                registry.properties.clear();
                registry.load();
            } catch (Exception e) {
                Log.getStackTraceString(e);
            }

            PropertiesStore registry = (PropertiesStore) ClientProxy.getInstance().registry;
            String orgId = registry.getProperty("WebserviceSystemID", "");

            // Keys embed the organisation's system ID, so ID 42 gives L_42_CNFG_MediaUploadURL,
            // and an absent ID gives L__CNFG_MediaUploadURL.
            uploadUrlKey = "L_" + orgId + "_CNFG_MediaUploadURL";
            wifiOnlyKey = "L_" + orgId + "_CNFG_MediaUploadWiFiOnly";
            // The pool is chosen by the URL record and reused for the Wi-Fi-only lookup.
            poolId = findPoolId(uploadUrlKey);
            Log.i(TAG, "uploadUrlMD = " + uploadUrlKey);
            Log.i(TAG, "wifiOnly = " + wifiOnlyKey);
            Log.i(TAG, "poolId = " + poolId);
        } catch (Exception e) {
            Log.e(TAG, "Exception: " + Log.getStackTraceString(e));
        }
    }

}
