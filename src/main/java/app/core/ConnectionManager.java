/*
 * Opens, reads, writes and closes numbered connections of several kinds: HTTP, sockets, classic
 * Bluetooth, files, a bound event service, location sources, and "exec" URLs that launch
 * activities or services or forward BLE and NFC commands. openConnection picks a branch by
 * protocol code, builds a StreamHandle and stores it in the shared connections array at the ID the
 * caller chose. availableBytes, readBinary, readTextAll, readTextLine and writeBinary reach that
 * handle through the same ID, and closeConnection closes it and empties the slot. A connection
 * must therefore be opened before any read or write on its ID. discoverDevices separately lists
 * Bluetooth devices or directory entries, and most failures are rethrown as RuntimeException
 * carrying the URL or connection ID.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.zenlaro.client.android.services.EventService;
import com.lannenex.ReadNfcTagService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ble.data.BleController;
import app.ble.BleOperation;
import app.ble.ConnectDeviceTask;
import app.ble.DisconnectDeviceTask;
import app.ble.ListCharacteristicsTask;
import app.ble.ListServicesTask;
import app.ble.ReadCharacteristicTask;
import app.ble.RegisterNotificationTask;
import app.ble.UpdateNotificationTask;
import app.ble.WriteCharacteristicTask;
import app.bluetooth.BluetoothAddress;
import app.client.ClientProxy;
import app.dispatch.AppConfig;
import app.entry.NotificationHelper;
import app.files2.FileAccessor;
import app.files3.FileUtils;
import app.intent.IntentResolver;
import app.io.ConnectionInfo;
import app.location.GpsTracker;
import app.location.LocationSource;
import app.permission.BlockingPermissionCallback;
import app.permission.PermissionRequester;
import app.service.connection.IntentServiceConnection;
import app.service.connection.ServiceResponseStream;
import app.stream.StreamHandle;
import config.AnswerTypes;
import app.util3.StringUtils2;
import bluetooth.BluetoothConnection;
import bluetooth.BluetoothEnabler;
import bluetooth.BluetoothScanner;
import bluetooth.PermissionHandler;
import bt.BluetoothHolder;
import net.jalvovia.HttpConnection;
import net.jalvovia.HttpException;
import net.socket.SocketConnection;
import ble.scan.BleScanner;
import survey.validation.AnswerValidator;

/**
 * Holds the connection table and the collaborators it needs; callers sharing one instance share
 * its connection IDs, so two callers using the same ID overwrite each other's slot.
 */
public class ConnectionManager implements NotificationHelper
{
    /**
     * Used for package lookups, service starts and bindings, and as the caller package name added
     * to outgoing intents.
     */
    public final Context context;
    /**
     * Passed on unchanged to each HttpConnection; no other branch reads it.
     */
    public final AppConfig config;
    /**
     * Fetched once here and used only by the plain location source branch; the other location
     * paths ask the context for a LocationManager again.
     */
    public final LocationManager locationManager;
    // exec, bluetooth, file, gps, http, http, socket, event
    public static final short[] supportedProtocols = {9, 2, 8, 5, 0, 1, 3, 13};

    /**
     * an array of open connections, indexed by connection ID.
     */
    public final StreamHandle[] connections;

    /**
     * creates a {@link ConnectionManager}
     * @param config
     * @param context
     */
    public ConnectionManager(AppConfig config, Context context)
    {
        this.context = context;
        this.config = config;
        // Four slots, so valid connection IDs are 0 to 3; any larger ID makes every accessor below
        // throw ArrayIndexOutOfBoundsException.
        connections = new StreamHandle[4];
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns a snapshot of how many bytes are available on the open connection without blocking. If no more bytes are available for now, 0 is returned.
     *
     * @param connectionID
     * @return a snapshot of how many bytes are available (0, if none)
     * @throws Exception
     */
    public int  availableBytes(short connectionID) throws Exception
    {

        // A negative ID marks a connection that was never opened, so -1 is returned without
        // touching the array.
        if (connectionID >= 0)
        {
            try
            {
                return connections[connectionID].openInputStream().available();
            }
            catch (Exception e)
            {
                // Any failure, including an empty slot that yields a NullPointerException, is
                // replaced by this RuntimeException with a fixed message.
                throw new RuntimeException("Calling available on connection ID " + connectionID
                        + " caused an exception. Please make sure you call available on open connections");
            }
        }
        else
        {
            return -1;
        }
    }



    /**
     * Receives the response of a synchronous service call and stores it in the result stream.
     */
    public static class SyncResultReceiver extends BroadcastReceiver
    {

        /**
         * The same stream object the synchronous wait loop in openConnection polls through
         * hasResponse.
         */
        public final ServiceResponseStream result;

        public SyncResultReceiver(ServiceResponseStream result)
        {
            this.result = result;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {

            // A broadcast without extras is ignored, so the waiting loop keeps polling until an
            // answer or the timeout.
            if (intent.getExtras() == null) {
                return;
            }
            // When both keys are present the JSON text wins, so each broadcast sets at most one of
            // responseText or responseBytes.
            if (intent.getExtras().containsKey("synchronousServiceCallJSONData"))
            {
                result.responseText = intent.getStringExtra("synchronousServiceCallJSONData");
            }
            else if (intent.getExtras().containsKey("synchronousServiceCallBinaryData"))
            {
                result.responseBytes = intent.getByteArrayExtra("synchronousServiceCallBinaryData");
            }
        }
    }

    public final void startActivityOrMarket(final String url, final String packageName, Intent intent) throws Exception
    {
        try
        {

            if (intent == null)
            {
                throw new Exception("Could not create intent.");
            }

            // add caller app ID
            intent.putExtra(DEF_CALLER_ID, context.getPackageName());


            ClientProxy.getInstance().host.startActivity(intent);
        }

        catch (ActivityNotFoundException e)
        {
            if (!StringUtils2.isEmpty(packageName))
            {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                // The market intent is launched in a new task rather than the caller's.
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ClientProxy.getInstance().host.startActivity(marketIntent);
            }
            else
            {
                // Reached when the activity is missing and no package name was given, so there is
                // nothing to send the user to.
                throw new RuntimeException("No valid activity nore application package name found for url " + url);
            }
        }
    }



    /**
     * Closes an open connection.
     *
     * @param connectionId the id of the open connection
     */
    public void closeConnection(short connectionId)
    {
        // Closing an empty slot does nothing, so closing the same ID twice is harmless.
        if (connections[connectionId] == null)
        {
            return;
        }

        try
        {
            connections[connectionId].close();
        }
        catch (Exception e)
        {
            throw new RuntimeException("An exception occured during closing of connection " + connectionId + " by MEL", e);
        }
        finally
        {

            // The slot is cleared even when close throws, so the ID can be reused after a failed
            // close.
            connections[connectionId] = null;
        }

    }

    /**
     * Dispatches on the protocol code listed in supportedProtocols. Only the HTTP branch uses
     * certificates-free parameters such as method, httpVersion, encoding and the read and write
     * limits; the file branch also uses method, and the other branches ignore them. On success the
     * chosen slot holds the new handle; exec branches that produce no stream leave the slot null.
     */
    public void openConnection(short protocol, short method, String url, short connectionId, ConnectionInfo connectionInfo,
                               Hashtable requestHeader, Hashtable certificates, int httpVersion, String encoding, int readLimit,
                               int writeLimit) throws Exception
    {
        switch (protocol)
        {
            // Codes 0 and 1 share one HttpConnection path; the HTTP and HTTPS distinction is left
            // to the URL handed to the constructor.
            case 0: // http
            case 1: // http
            {
                try
                {
                    connections[connectionId] = new HttpConnection(config, method, url, connectionInfo, requestHeader, httpVersion,
                            encoding, readLimit, writeLimit);
                }
                catch (HttpException hexc)
                {
                    throw new RuntimeException("Could not open a HTTP(S) connection via MEL to URL: " + url + " ( " + hexc.getMessage() + ")", hexc);
                }
                catch (Exception e)
                {
                    throw new RuntimeException("Could not open a HTTP(S) connection via MEL to URL: " + url + "(" + e.getMessage() + ")",
                            e);
                }
                break;

            }
            // The URL is checked in a fixed order: a "BLE" or "NFC" substring anywhere wins first,
            // then the scheme prefix is required, then the first character after it selects the
            // form: "%WIFI%", "%package[:class]%param", "*action*" for a service, or a bare
            // parameter such as ACTION_SEND or a URI.
            case 9: // exec
            {

                String parameterValue = null;
                String functionName = null;
                String packageName = null;
                int searchIndex = 0;
                String className=null;

                try
                {
                    //-------------------------------------------------------------------
                    //------------------BLUETOOTH-SPECIAL-ACTIONS------------------------
                    //-------------------------------------------------------------------

                    if (url.contains("BLE"))
                    {
                        // Only the JSON key is consumed; its String value goes to
                        // handleBleCommand, which closes the connection itself when done.
                        // Hashtable keys are unique, so the command runs at most once.
                        for (Enumeration e = requestHeader.keys(); e != null && e.hasMoreElements();)
                        {
                            String key = (String) e.nextElement();
                            if (key.equals("JSON"))
                            {
                                Object actionData = requestHeader.get("JSON");
                                if (actionData != null && !(actionData instanceof String))
                                {
                                    throw new RuntimeException("Android Intent Param with key JSON must be of type String.");
                                }
                                if(actionData!=null)handleBleCommand(connectionId,(String)actionData);

                            }
                        }
                        // Returning here skips the slot clearing at the end of this branch.
                        return;
                    }

                    else if (url.contains("NFC"))
                    {
                        // startNfcService stores its own IntentServiceConnection in the slot, so
                        // this return keeps it.
                        startNfcService(connectionId, requestHeader);
                        return;
                    }

                    if (url.startsWith("exec://"))
                    {
                        searchIndex = 7;
                    }
                    else if (url.startsWith("exec:"))
                    {
                        searchIndex = 5;
                    }
                    else
                    {
                        throw new RuntimeException("Invalid Exec URL:" + url);
                    }

                    // For "exec:%WIFI%=off", searchIndex is 5 and command becomes "%WIFI%=off",
                    // which ends with "off" and disables Wi-Fi. A value other than on or off, or
                    // no "=" at all, changes nothing but still returns.
                    if (url.substring(searchIndex).startsWith("%WIFI%"))
                    {
                        String command = url.substring(searchIndex);

                        // command can be "%WIFI%=on" or "%WIFI%=off"
                        if (command.contains("="))
                        {
                            if (command.endsWith("on"))
                            {
                                WifiManager wifiManager = (WifiManager)ClientProxy.getInstance().getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                wifiManager.setWifiEnabled(true);
                            }
                            else if (command.endsWith("off"))
                            {
                                WifiManager wifiManager = (WifiManager)ClientProxy.getInstance().getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                                wifiManager.setWifiEnabled(false);
                            }
                        }

                        return;
                    }
                    else if (url.charAt(searchIndex) == '%')
                    {
                        if (url.indexOf("%", searchIndex + 2) == -1)
                        {
                            throw new RuntimeException("Invalid package definition null");
                        }
                        packageName = url.substring(searchIndex + 1, url.indexOf("%", searchIndex + 2));
                        String[] packageParts = StringUtils2.split(packageName, ":");
                        if (packageParts.length > 1)
                        {
                            packageName = packageParts[0];
                            className = packageParts[1];
                        }
                        parameterValue = url.substring(url.indexOf("%", searchIndex + 2) + 1);
                    }
                    else if (url.charAt(searchIndex) == '*')
                    {
                        if (url.indexOf("*", searchIndex + 2) == -1)
                        {
                            throw new RuntimeException("Invalid package definition null");
                        }

                        functionName = url.substring(searchIndex + 1, url.indexOf("*", searchIndex + 2));

                        if (StringUtils2.isEmpty(functionName))
                        {
                            throw new RuntimeException("Invalid package definition null");
                        }
                        // Built from the action alone; the explicit component is resolved later by
                        // IntentResolver.
                        Intent serviceIntent = new Intent(functionName);

                        Enumeration e = requestHeader.keys();
                        final long timeout;

                        boolean isSyncCall = false;
                        SyncResultReceiver synchronousCallReceiver = null;
                        IntentFilter syncIntentFilter = null;
                        long timoutInMilliSecs = 5000L;

                        while (e != null && e.hasMoreElements())
                        {
                            String key = (String) e.nextElement();

                            if (key.equals("JSON"))
                            {
                                Object extraData = requestHeader.get("JSON");
                                if (extraData != null && !(extraData instanceof String))
                                {
                                    throw new RuntimeException("Android Intent Param with key JSON must be of type String.");
                                }
                                serviceIntent.putExtra("JSON", (String) extraData);
                            }
                            else if (key.equals("synchronousServiceCallJSONData"))
                            {
                                Object extraData = requestHeader.get("synchronousServiceCallJSONData");

                                if (extraData != null  && !(extraData instanceof String))
                                {
                                    throw new RuntimeException(
                                                    "Android Intent Param with key synchronousServiceCallJSONData must be of type String.");
                                }

                                serviceIntent.putExtra("synchronousServiceCallJSONData", (String) extraData);
                            }
                            else if (key.equals("synchronousServiceCallBinaryData"))
                            {
                                Object extraData = requestHeader.get("synchronousServiceCallBinaryData");

                                if (extraData != null  && !(extraData instanceof byte[]))
                                {
                                    throw new RuntimeException(
                                            "Android Intent Param with key synchronousServiceCallBinaryData must be of type binary.");
                                }

                                serviceIntent.putExtra("synchronousServiceCallBinaryData", (byte[]) extraData);
                            }

                            else if (key.equals("synchronousServiceCallID"))
                            {
                                Object extraData = requestHeader.get("synchronousServiceCallID");

                                if (extraData != null && !(extraData instanceof String))
                                {
                                    throw new RuntimeException(
                                            "Android Intent Param with key synchronousServiceCallID must be of type String.");
                                }
                                // The call ID serves twice: as the broadcast action the reply
                                // receiver listens for, and as an extra sent to the service.
                                syncIntentFilter = new IntentFilter((String)extraData);
                                serviceIntent.putExtra("synchronousServiceCallID", (String) extraData);
                            }

                            else if (key.equals("synchronousServiceCall"))
                            {
                                Object extraData = requestHeader.get("synchronousServiceCall");

                                if (extraData != null && !(extraData instanceof Boolean))
                                {
                                    throw new RuntimeException("Android Intent Param with key synchronousServiceCall must be of type Boolean.");
                                }

                                // A null flag counts as false, so the call runs asynchronously.
                                isSyncCall = (extraData != null) ? (Boolean) extraData : false;
                            }
                            else if (key.equals("synchronousServiceCallTimeout"))
                            {
                                Object extraData = requestHeader.get("synchronousServiceCallTimeout");

                                if (extraData != null && !(extraData instanceof Long))
                                {
                                    throw new RuntimeException("Android Intent Param with key synchronousServiceCall must be of type Boolean.");
                                }

                                // Timeout in milliseconds; without this key the wait lasts 5000
                                // ms.
                                timoutInMilliSecs = (Long) extraData;

                            }
                        }

                        // add caller app ID
                        serviceIntent.putExtra(DEF_CALLER_ID, context.getPackageName());

                        Activity activity = ClientProxy.getInstance().getActivity();
                        // The action is resolved to an explicit intent, and any running instance
                        // of that service is stopped before it is started again.
                        Intent intent = IntentResolver.resolveExplicit(serviceIntent,context);
                        activity.stopService(intent);

                        // Created for both modes; an asynchronous call stores it right away,
                        // before any answer can have arrived.
                        final ServiceResponseStream resultStream = new ServiceResponseStream(functionName);

                        if (!isSyncCall)
                        {
                            startServiceCompat(context, intent);
                            connections[connectionId] = resultStream;
                            return;
                        }

                        // The receiver is registered before the service starts so that a fast
                        // reply cannot arrive unheard.
                        synchronousCallReceiver = new SyncResultReceiver(resultStream);
                        activity.registerReceiver(synchronousCallReceiver, syncIntentFilter);

                        startServiceCompat(context, intent);

                        boolean waitForAnswer = true;
                        timeout = System.currentTimeMillis();

                        // Polls every 100 ms, so the default 5000 ms limit allows about 50 rounds.
                        // The timeout is checked even in the round that saw a response, so a reply
                        // landing just past the limit still fails.
                        do
                        {
                            Thread.currentThread().sleep(100L);

                            if (resultStream.hasResponse())
                            {
                                waitForAnswer = false;
                            }
                            final long timePassedInMillis = System.currentTimeMillis() - timeout;

                            if (timePassedInMillis > timoutInMilliSecs)
                            {
                                // The receiver is unregistered on both the timeout path and the
                                // success path below; the thrown Exception is wrapped by the catch
                                // at the end of this branch.
                                activity.unregisterReceiver(synchronousCallReceiver);
                                throw new Exception("Timeout occured on synchronousService call.");
                            }

                        } while (waitForAnswer);

                        activity.unregisterReceiver(synchronousCallReceiver);
                        connections[connectionId] = resultStream;
                        return;
                    }
                    else
                    {
                        // No marker character, so the whole remainder is the parameter:
                        // "exec:geo:0,0" gives "geo:0,0", and "exec:ACTION_SEND" gives
                        // "ACTION_SEND".
                        parameterValue = url.substring(searchIndex);
                    }

                    Intent intent = null;
                    PackageManager pManager = ClientProxy.getInstance().getActivity().getPackageManager();

                    // Matched by prefix; the recipient, subject and text come from the header
                    // entries applied further down.
                    if (parameterValue.startsWith("ACTION_SEND"))
                    {
                        intent = new Intent(Intent.ACTION_SEND);

                    }
                    else if (parameterValue.startsWith("ACTION_IMAGE_CAPTURE"))
                    {
                        // Blocks until the user answers the storage and camera permission request;
                        // a refusal aborts the capture.
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                        if (!BlockingPermissionCallback.requestPermissionsBlocking(permissions, ClientProxy.getInstance().getActivity()))
                        {
                            throw new RuntimeException("Could not start native camera activity - user denied runtime permission.");
                        }

                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                        // An optional prefix follows the first ":", so "ACTION_IMAGE_CAPTURE:SCAN"
                        // names the file "SCAN_" plus a yyyyMMdd_HHmmss timestamp plus ".jpg";
                        // without it the prefix is "IMG".
                        String[] params = null;
                        String filePrexix = null;
                        if (parameterValue.contains(":"))
                        {
                            params = StringUtils2.split(parameterValue, ":");
                            if (params != null && params.length > 1)
                            {
                                filePrexix = params[1];
                            }
                        }
                        if (filePrexix == null)
                        {
                            filePrexix = "IMG";
                        }

                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        filePrexix += "_" + timeStamp;
                        File storageDir;
                        // The public Pictures directory is tried first and DCIM second; if both
                        // are null the method returns without starting the camera and without
                        // touching the slot.
                        storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                        if (storageDir == null)
                        {
                            storageDir = null;
                        }

                        if (storageDir == null)
                        {
                            storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                        }

                        if (storageDir == null)
                        {
                            return;
                        }

                        File image = new File(storageDir, filePrexix + ".jpg");
                        // The authority is this app's package name plus ".fileprovider"; it has to
                        // match a FileProvider declared by the app, otherwise getUriForFile throws
                        // IllegalArgumentException.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                                FileProvider.getUriForFile(ClientProxy.getInstance().getActivity(), context.getPackageName() + ".fileprovider", image));

                        // The camera is started directly, so neither the header extras nor the
                        // market fallback apply to it.
                        ClientProxy.getInstance().getHost().startActivity(intent);
                        connections[connectionId] = null;
                        return;
                    }

                    else
                    {

                        // Without a package the parameter is opened as an ACTION_VIEW URI; an
                        // empty parameter leaves intent null, which startActivityOrMarket turns
                        // into a "Could not create intent." failure.
                        if (StringUtils2.isEmpty(packageName))
                        {
                            if (!StringUtils2.isEmpty(parameterValue))
                            {
                                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(parameterValue));
                            }
                            else
                            {
                                intent = null;
                            }
                        }
                        else if (packageName.startsWith("document.external"))
                        {
                            FileUtils.openFile( context, parameterValue);
                            connections[connectionId] = null;
                            return;
                        }
                        else //matching pacakge and class
                        {
                            // Targets an exact class when one was given, otherwise any activity of
                            // the package.
                            intent = new Intent(Intent.ACTION_VIEW);
                            FileUtils.setIntentData(intent, context, parameterValue);

                            if (!StringUtils2.isEmpty(className))
                            {
                                intent.setClassName(packageName, className);
                            }
                            else
                            {
                                intent.setPackage(packageName);
                            }
                            // When nothing in the target resolves, the package's launch intent is
                            // reused with VIEW and the parameter as data; if the package has no
                            // launch intent, a plain VIEW intent on the parameter is used instead.
                            if (intent.resolveActivityInfo(context.getPackageManager(), 0) == null)
                            {
                                // the user didn't supply a classname or didn't
                                // give one that matches anything; write failsafe intent to open app
                                intent = pManager.getLaunchIntentForPackage(packageName);
                                if (intent != null)
                                {
                                    intent.setAction(Intent.ACTION_VIEW);
                                    FileUtils.setIntentData(intent, context, parameterValue);
                                }
                                else {
                                    intent= new Intent(Intent.ACTION_VIEW, Uri.parse(parameterValue));
                                }
                            }
                        }

                    }

                    // Only String header values become extras. Intent.setType clears any data and
                    // setData clears any type, so when both keys are present only the one
                    // enumerated last takes effect, and Hashtable enumeration order is
                    // unspecified.
                    if (requestHeader != null && intent != null)
                    {

                        Enumeration e = requestHeader.keys();

                        while (e != null && e.hasMoreElements())
                        {

                            String key = (String) e.nextElement();

                            if (requestHeader.get(key) instanceof String)
                            {

                                String extraData = (String) requestHeader.get(key);

                                if (key.equalsIgnoreCase("setType"))
                                {
                                    intent.setType(extraData);
                                }
                                else if (key.equalsIgnoreCase("setData"))
                                {
                                    intent.setData(Uri.parse(extraData));
                                }
                                else if (key.equalsIgnoreCase("mailRecipient"))
                                {
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { extraData });
                                }
                                else if (key.equalsIgnoreCase("mailSubject"))
                                {
                                    intent.putExtra(Intent.EXTRA_SUBJECT, extraData.toString());

                                }
                                else if (key.equalsIgnoreCase("mailText"))
                                {
                                    intent.putExtra(Intent.EXTRA_TEXT, extraData.toString());

                                }

                                else if (key.equalsIgnoreCase(DEF_CALLER_ID))
                                {
                                    // add caller app ID
                                    intent.putExtra(DEF_CALLER_ID, context.getPackageName());
                                }
                                else
                                {
                                    intent.putExtra(key, (String) requestHeader.get(key));
                                }
                            }
                        }
                    }

                    // parameterValue serves only as the url in the error message; packageName
                    // enables the market fallback.
                    startActivityOrMarket(parameterValue, packageName, intent);

                }
                catch (Throwable e)
                {
                    // Every failure in the exec branch, including the checked exceptions from the
                    // synchronous wait, is wrapped with the URL and method.
                    throw new RuntimeException("Could not process: "+url+" - "+method+" - "+e.getMessage(),e);
                }

                // Exec paths that fall through here only launch something and produce no readable
                // stream, so the slot is emptied.
                connections[connectionId] = null;
                break;

            }
            // Only IOException is wrapped; the header table is passed to SocketConnection, and the
            // slot is filled only after connect succeeds.
            case 3: // socket
                {
                    SocketConnection socketConnection = null;
                    try {
                        socketConnection = new SocketConnection(url, requestHeader);
                        socketConnection.connect();
                    } catch (IOException e) {
                        throw new RuntimeException("Could not open a Socket connection via MEL to address: " + url, e);
                    }
                    connections[connectionId] = socketConnection;
                    break;
                }
            case 2: // bluetooth
            {
                BluetoothConnection bluetoothConnection;

                    try
                    {
                        // Looper.prepare throws if the thread already has a Looper, hence the
                        // check.
                        if (Looper.myLooper() == null)
                        {
                            Looper.prepare();
                        }

                        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (bluetoothAdapter == null)
                        {
                            throw new RuntimeException("No bluetooth adapter available - could not open a Bluetooth connection via MEL to address: " + url);
                        }
                        // When the adapter is off, an enable request is issued and this thread
                        // spins until the enabler reports it has finished; a refusal or failure
                        // aborts the connection.
                        if (!bluetoothAdapter.isEnabled())
                        {
                            BluetoothEnabler enabler = BluetoothEnabler.getInstance();
                            enabler.requestEnable();
                            while (!enabler.isFinished())
                            {
                                // wait until enabling has finished
                            }
                            if (!enabler.isSuccess())
                            {

                                throw new RuntimeException("Bluetooth adapter not enabled - could not open a Bluetooth connection via MEL to address: " + url);
                            }
                        }

                        BluetoothAddress btAddress = null;
                        try
                        {
                            // Parsing errors from the URL are wrapped twice: here and by the outer
                            // catch.
                            btAddress = new BluetoothAddress(url);
                        }
                        catch (Exception e)
                        {
                            throw new RuntimeException(e);
                        }

                        // The parsed address is rendered again with ":" separators before it is
                        // handed to the connection.
                        bluetoothConnection = new BluetoothConnection(bluetoothAdapter, btAddress.formatMac(":", true), requestHeader);

                        bluetoothConnection.connect();
                        // Stored only after connect returns, so a failed connect leaves the slot
                        // unchanged.
                        connections[connectionId] = bluetoothConnection;


                }
                catch (Exception e)
                {
                    throw new RuntimeException("Could not open a Bluetooth connection via MEL to address: " + url, e);
                }
                break;
            }
            case 8: // file
            {
                try
                {
                // FileAccessor opens the path named by the URL in the mode given by method;
                // constructor errors are wrapped with both.
                connections[connectionId] = new FileAccessor(url, method);
                }
                catch (Exception e)
                {
                    throw new RuntimeException("Could not process: "+url+", requestMethod= "+method+" / "+e.getMessage(),e);
                }
                break;


            }
            case 13: // event
            {

                // Binds to the in-app EventService, creating it if needed. Binding completes
                // asynchronously, so the slot holds the ServiceConnection before the service is
                // actually connected.
                Intent intent = new Intent(context, EventService.class);
                EventService.EventStreamConnection connection = new EventService.EventStreamConnection(context);
                boolean ok = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

                // A false result from bindService is still followed by unbindService to release
                // the connection object before failing.
                if(!ok)
                {
                    context.unbindService(connection);
                    throw new RuntimeException("Could not open a Event stream connection");
                }
                connections[connectionId] = connection;

                break;

            }
            case 5: // gps
            {
                // The permission check sits outside the try, so a refusal surfaces as a plain
                // Exception rather than the wrapped RuntimeException.
                if (!BlockingPermissionCallback.requestPermissionsBlocking(PermissionRequester.LOCATION_PERMISSIONS, ClientProxy.getInstance().getActivity()))
                {
                    throw new Exception("User permission for location access not granted");
                }

                try
                {
                    String gpsCommand = url.substring(6);
                    // The prefix test is case-insensitive and loose: "started" passes it, then
                    // matches none of the exact commands below and behaves like "get".
                    if (gpsCommand != null && gpsCommand.length() > 0 && (gpsCommand.toLowerCase().startsWith("start") || gpsCommand.toLowerCase().startsWith("stop") || gpsCommand.toLowerCase().startsWith("get")))
                    {
                        GpsTracker sourceConnection = GpsTracker.create((LocationManager)context.getSystemService(Context.LOCATION_SERVICE));

                        // Semicolon-separated fields in fixed order: command, minimum time,
                        // minimum distance, maximum entry age. They are optional only from the
                        // right, so one value replaces only minTime.
                        StringTokenizer tokenizer = new StringTokenizer(gpsCommand, ";", false);

                        if (tokenizer.countTokens() > 0)
                        {
                            gpsCommand = tokenizer.nextToken();
                        }

                        if (gpsCommand.equalsIgnoreCase("start"))
                        {
                            String minTimeS = "20";
                            String minDistanceS = "10";
                            String maxAgeEntryS = "10000";

                            if (tokenizer.hasMoreTokens())
                            {
                                minTimeS = tokenizer.nextToken();
                                if (tokenizer.hasMoreTokens())
                                {
                                    minDistanceS = tokenizer.nextToken();
                                    if (tokenizer.hasMoreTokens())
                                    {
                                        maxAgeEntryS = tokenizer.nextToken();
                                    }
                                }
                            }

                            // For "start;30;5" this calls start(30, 5, 10000); a non-numeric field
                            // throws NumberFormatException, wrapped below.
                            sourceConnection.start(Integer.parseInt(minTimeS), Integer.parseInt(minDistanceS), Integer.parseInt(maxAgeEntryS));
                        }
                        else if (gpsCommand.equalsIgnoreCase("stop"))
                        {
                            sourceConnection.stop();
                        }
                        else if (gpsCommand.equalsIgnoreCase("get"))
                        {
                            //do nothing
                        }
                        // Both location branches pause one second before the source is stored and
                        // the call returns.
                        AnswerValidator.pause(1000L);
                        connections[connectionId] = sourceConnection;
                    }
                    else
                    {
                        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                        boolean isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                        // Anything that is not start, stop or get opens a plain LocationSource on
                        // the stored manager, passing -1L and whether the GPS provider is enabled.
                        LocationSource sourceConnection = new LocationSource(locationManager, -1L, isGpsEnabled);
                        AnswerValidator.pause(1000L);
                        connections[connectionId] = sourceConnection;
                    }
                }
                catch (Exception e)
                {
                    throw new RuntimeException("Could not open a GPS connection via MEL to address: ", e);
                }
                break;
            }
            default:
            {
                // Any protocol code without a case, for example 4, ends here.
                throw new IllegalArgumentException("ConnectModule: protocol not supported in peripheral access");
            }
        }
    }

    /**
     * Returns a Hashtable of discovered items for Bluetooth (code 2) or the entries of a directory
     * (code 8); any other code throws.
     */
    public Hashtable discoverDevices(short protocol, String subprotocol, Hashtable connectionInfo) throws Exception
    {
        switch (protocol)
        {
            case 2: // bluetooth
            {
                try
                {
                    BluetoothScanner holder;
                    // The scanner singleton is created lazily under the class lock, so concurrent
                    // callers share one instance.
                    synchronized (BluetoothScanner.class)
                    {
                        if (BluetoothScanner.instance == null)
                        {
                            BluetoothScanner.instance = new BluetoothScanner();
                        }
                        holder = BluetoothScanner.instance;
                    }
                    String[] permissions;
                    // From Android 12 (API level S) scanning and connecting need the
                    // BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions as well as the location
                    // ones.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    {
                        permissions = new String[] {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

                    }
                    else
                    {
                        permissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
                    }

                    // Reset before the request so that a refusal from an earlier discovery does
                    // not carry over.
                    holder.denied = false;
                    PermissionRequester.requestPermissions(permissions, ClientProxy.getInstance().host, null, new PermissionHandler(holder));

                    // Blocks the calling thread, spinning until the static stopped flag becomes
                    // true; only then are the denied flag and the devices read.
                    while (!BluetoothScanner.stopped) {
                        //do nothing and wait until stop
                    }

                    if (holder.denied) throw new Exception("Cannot execute Bluetooth discovery since the user did not grant the required permission.");

                    return holder.devices;
                }

                catch (Exception e)
                {
                    throw new RuntimeException("An exception occured during bluetooth device discovery by MEL. (" + e.getMessage() + ")",e);
                }
            }
            case 8: // file
            {
                try
                {
                    // subprotocol is parsed by FileAccessor, and only its resolved path is used.
                    FileAccessor fileAccess = new FileAccessor(subprotocol);

                    Hashtable result = new Hashtable();
                    File f = new File(fileAccess.path);

                    // A directory holding a.txt and b.txt gives {"0"=a.txt, "1"=b.txt}, keyed by
                    // position in the order File.list returns. A missing path or a plain file
                    // gives an empty table, and so does any exception.
                    if (f.exists() && f.isDirectory())
                    {
                        //list all  filenames
                        String[] fileNames = f.list();
                        for (int i = 0; i < fileNames.length; i++)
                        {
                            result.put(String.valueOf(i), fileNames[i]);
                        }
                    }

                    result.size();
                    return result;

                }
                catch (Exception e)
                {
                    return new Hashtable();
                }
            }
            default:
            {
                throw new RuntimeException("On this platform you can only execute a discoveyr call with protocols btspp:// and file://");
            }
        }

    }

    /**
     * Extra key under which this app's package name is passed to launched activities and services.
     */
    private static final String DEF_CALLER_ID = "callerAppID";

    /**
     * Start a service handling reading NFC tags.
     *
     * @param connId
     * @param data
     */
    public final void startNfcService(short connId, Hashtable data)
    {
        // Builds the reader intent from the header entries, sets its data through FileUtils with
        // an empty value, starts the service and stores a handle for it. Failures are only logged,
        // so the slot keeps its previous content and the caller gets no error.
        try
        {
            Intent intent = createNfcIntent(data);
            FileUtils.setIntentData(intent, context, "");
            context.startService(intent);
            IntentServiceConnection connection = new IntentServiceConnection(intent);
            connections[connId] = connection;
        }
        catch (Exception ex)
        {
            Log.e("ANDROID-MOD-SPI", Log.getStackTraceString(ex));
        }
    }

    /**
     * Reads binary data from an open connection. If the byte buffer is non-null, then at most the size of the byte array is read into it.
     *
     * @param connectionId the connectionId
     * @param bytes        the byte array
     * @return the read bytes
     * @throws Exception excpetion
     */
    public byte[] readBinary(short connectionId, byte[] bytes, int readLimit) throws Exception
    {
        // A negative ID returns null. With a caller buffer, reading stops once it is full, at end
        // of stream, or after about five seconds; the time is checked only between reads, so a
        // read that blocks can exceed it. The same array is returned whatever was read, with bytes
        // past the last read left as they were.
        if (connectionId >= 0)
        {
            ByteArrayOutputStream readBytes = new ByteArrayOutputStream();

            try
            {
                StreamHandle connection = connections[connectionId];

                InputStream source = connection.openInputStream();

                if (bytes != null)
                {
                        int read = 0;
                        int offset=0;

                    long timeout = System.currentTimeMillis();
                    long timePassedMillis = 0L;
                    while (offset < bytes.length && timePassedMillis < 5000)
                    {
                            read = source.read(bytes, offset, bytes.length - offset);
                        if (read < 0)
                        {
                                break;
                            }
                            offset += read;
                        timePassedMillis = System.currentTimeMillis() - timeout;
                        }

                    return bytes;
                }

                // Without a buffer, 8096-byte chunks are read until end of stream, and the total
                // is checked only after each chunk. With readLimit 10000, a 10000-byte stream
                // reads 8096 then 1904 (total 10000, not over the limit) then hits end of stream
                // and returns; a 20000-byte stream reaches 16192 after two chunks and fails.
                byte[] buffer = new byte[8096];
                int nrOfReadBytes = 0;
                int readData = 0;

                do
                {
                    readData = source.read(buffer, 0, buffer.length);

                    if (readData != -1)
                    {
                        readBytes.write(buffer, 0, readData);
                        nrOfReadBytes += readData;
                    }
                }
                while (readData != -1 && nrOfReadBytes <= readLimit);

                if (readData == -1)
                {
                    return readBytes.toByteArray();
                }
                else
                {
                    readBytes.close();
                    throw new Exception("The read size limit of " + readLimit + " bytes has been exceeded.");
                }

            }
            catch (IOException e)
            {

                throw new RuntimeException("An exception occured during the attempt to read data via MEL from connection ID: " + connectionId + " (" + e.getMessage() + ")", e);
            }
            finally
            {
                // Runs on every path, including after the explicit close before the limit
                // exception.
                AnswerTypes.closeQuietly(readBytes);
            }
        }

        return null;
    }

    /**
     * Reads all text data (as a byte array) from an open connection.
     *
     * @param connectionId the connectionId
     * @return the read bytes
     * @throws Exception excpetion
     */
    public byte[] readTextAll(short connectionId, int readLimit) throws Exception
    {
        // Unlike readBinary, a negative ID throws instead of returning null.
        if (connectionId < 0)
        {
            throw new RuntimeException("Client tries to readTextAll from a connection that was not successfully established");
        }

        ByteArrayOutputStream readBytes = new ByteArrayOutputStream();

        try
        {
            StreamHandle connection = connections[connectionId];

            InputStream source = connection.openInputStream();

            byte[] buffer = new byte[8096];
            int nrOfReadBytes = 0;
            int readData = 0;

            // Same limit rule as readBinary: a stream longer than readLimit fails as soon as a
            // chunk pushes the total over it, and end of stream is needed to succeed.
            do
            {
                readData = source.read(buffer, 0, buffer.length);

                if (readData != -1)
                {
                    readBytes.write(buffer, 0, readData);
                    nrOfReadBytes += readData;
                }
            }
            while (readData != -1 && nrOfReadBytes <= readLimit);

            if (readData == -1)
            {

                return readBytes.toByteArray();
            }

            readBytes.close();
            throw new Exception("The read size limit of " + readLimit + " bytes has been exceeded.");

        }
        catch (IOException e)
        {
            // Only IOException is wrapped here; the limit Exception and a NullPointerException
            // from an empty slot propagate unchanged.
            throw new RuntimeException("An exception occured during the attempt to read data via MEL from connection ID " + connectionId + " (" + e.getMessage() + ")", e);
        }
        finally
        {
            AnswerTypes.closeQuietly(readBytes);
        }
    }

    /**
     * Reads a line of text (without the line delimiter) from an open connection.
     *
     * @param connectionId the connectionId
     * @return the read text line
     * @throws Exception excpetion
     */
    public String readTextLine(short connectionId, String charsetName) throws Exception
    {
        // Reads one byte at a time until "\n", "\r" or end of stream, without the delimiter. For
        // "\r\n" the first call stops at "\r" and the next call returns an empty line. At end of
        // stream with nothing read, the result is "".
        if (connectionId < 0)
        {
            throw new RuntimeException("Client tries to readTextLine from a connection that was not successfully established");
        }

        ByteArrayOutputStream readBytes = new ByteArrayOutputStream();

        try
        {
            StreamHandle connection = connections[connectionId];

            InputStream source = connection.openInputStream();
            char lineDelimiter1 = '\n';
            char lineDelimiter2 = '\r';

            while (source != null)
            {
                int b = source.read();
                if (b >= 0)
                {
                    if ((char) b == lineDelimiter1 || (char) b == lineDelimiter2)
                    {
                        break;
                    }
                    else
                    {
                        readBytes.write(b);
                    }
                }
                else
                {
                    break;
                }
            }

            // get proper charset - use if available, use system default if not.
            Charset charset;
            try
            {
                // An empty name falls back to the platform default charset, and so do a malformed
                // name and an unsupported one in the catches below.
                if (StringUtils2.isEmpty(charsetName))
                {
                    charset = Charset.defaultCharset();
                }
                else
                {
                    charset = Charset.forName(charsetName);
                }

            }
            catch (IllegalCharsetNameException e)
            {
                charset = Charset.defaultCharset();
            }
            catch (UnsupportedCharsetException e)
            {
                charset = Charset.defaultCharset();
            }

            // The collected bytes are decoded in one go, so multi-byte characters are not split. A
            // fresh decoder reports malformed input with a CharacterCodingException, an
            // IOException, which the catch below wraps.
            return charset.newDecoder().decode(ByteBuffer.wrap(readBytes.toByteArray())).toString();
        }
        catch (IOException e)
        {
            throw new RuntimeException("An exception occured during the attempt to read data via MEL from connection ID: " + connectionId + " (" + e.getMessage() + ")", e);
        }
        finally
        {
            AnswerTypes.closeQuietly(readBytes);
        }
    }

    /**
     * A service belonging to this package is started normally. Otherwise, from Android 8 (API
     * level O) on, it is started as a foreground service; below that, startService is used. No
     * matching service at all counts as foreign.
     */
    public final void startServiceCompat(Context context, Intent intent)
    {
        boolean ownService = false;
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(intent, 0);

        for (int i = 0; i < services.size(); i++)
        {
            ResolveInfo info = services.get(i);
            if (info.serviceInfo != null)
            {
                if (context.getPackageName().equals(info.serviceInfo.packageName))
                {
                    ownService = true;
                    break;
                }
            }
        }

        if (ownService)
        {
            context.startService(intent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // services of other apps are started as foreground services
            context.startForegroundService(intent);
        }
        else
        {
            context.startService(intent);
        }
    }

    /**
     * Writes binary data to an open connection.
     *
     * @param connectionId the connection id
     * @param bytes        the binary data to be written
     * @throws Exception
     */
    public void writeBinary(short connectionId, byte[] bytes) throws Exception
    {
        // A negative ID fails at once; the message shows the array reference, not its contents.
        if (connectionId < 0)
        {
            throw new RuntimeException("Client tries to writeBinary (\"" + bytes + "\") to a connection that was not successfully established");
        }

        try
        {

            StreamHandle connection = connections[connectionId];
            OutputStream outputStream = connection.openOutputStream();

            // A null output stream is skipped without error, so the write is silently dropped.
            if (outputStream != null)
            {
                outputStream.write(bytes, 0, bytes.length);
                outputStream.flush();
            }

        }
        catch (Exception e)
        {
            // Every failure, including an empty slot, becomes this RuntimeException.
            throw new RuntimeException("An exception occured during the attempt to write binary data via MEL to a connection: " + e.getMessage());
        }
    }

    /**
     * Builds an explicit intent for the NFC reader service. The JSON entry is expanded member by
     * member into string extras, so {"mode":"read","limit":3} gives mode="read" and limit="3".
     * Every other entry is added through String.valueOf, so Boolean true becomes "true". Malformed
     * JSON throws JSONException.
     */
    public final Intent createNfcIntent(Hashtable map) throws JSONException {


        Intent intent = new Intent(ClientProxy.getInstance().host, ReadNfcTagService.class);


            // JSON values are expanded into extras, all other params are added as string extras
            for (Enumeration e = map.keys(); e != null && e.hasMoreElements(); )
            {
                String key = (String) e.nextElement();

                if (key.equals("JSON"))
                {
                    Object actionData = map.get("JSON");
                    if (actionData != null && !(actionData instanceof String))
                    {
                        throw new RuntimeException("Android Intent Param with key JSON must be of type String.");
                    }

                    if (actionData == null) {
                        throw new RuntimeException("Android Intent Param must not be null");
                    }
                    JSONObject mapValues = new JSONObject((String) actionData);
                    JSONArray namesArray = mapValues.names();

                    if (namesArray != null)
                    {
                        for (int i = 0; i < namesArray.length(); i++)
                        {
                            String name = namesArray.getString(i);
                            String value = mapValues.getString(name);

                            intent.putExtra(name, value);
                        }
                    }

                }
                else
                {
                    String value = String.valueOf(map.get(key));
                    intent.putExtra(key, value);
                }
            }

        return intent;
    }

    /**
     * Prepares the BLE controller, applies the JSON command to it, runs the requested operation and closes the connection.
     */
    public final void handleBleCommand(short connectionId, String submap) throws Exception
    {
        // Lazy creation of the shared controller with double-checked locking; the second null
        // check stops two threads from each creating one.
        if (BleController.instance == null)
        {
            synchronized (BleController.class)
            {
                if (BleController.instance == null)
                {
                    BleController.instance = new BleController();
                }
            }
        }
        BleController controller = BleController.instance;
        // With BLE present and the adapter on, the controller is told Bluetooth is ready.
        // Otherwise an error is reported and an enable request is launched with request code 3.
        // The command below is still parsed and dispatched either way.
        if (controller.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            if (BluetoothHolder.Holder.instance.adapter.isEnabled())
            {
                controller.onBluetoothEnabled();
            }
            else
            {
                controller.reportError(new Exception("Bluetooth is not enabled!"));
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                controller.activity.startActivityForResult(enableIntent, 3);
            }
        }
        else
        {
            controller.reportError(new Exception("BLE is not supported!"));
        }

        // Read again in case the instance was replaced by the calls above.
        controller = BleController.instance;
        try
        {
            JSONObject command = new JSONObject(submap);
            // A missing operation yields "", which makes BleOperation.valueOf throw here and again
            // in the switch; both throws are only logged, so nothing runs except the final close.
            controller.operation = command.optString("operation");
            // the first operation (scan start) resets the filters that are not given
            if (command.has("deviceAddress") || BleOperation.valueOf(controller.operation).ordinal() == 0)
            {
                String address = command.optString("deviceAddress");
                controller.deviceAddress = StringUtils2.isEmpty(address) ? null : address;
            }
            if (command.has("serviceUuid") || BleOperation.valueOf(controller.operation).ordinal() == 0)
            {
                String serviceUuid = command.optString("serviceUuid");
                // A malformed UUID throws IllegalArgumentException here, and the fields after it
                // in this block are then left unchanged.
                controller.serviceUuid = StringUtils2.isEmpty(serviceUuid) ? null : UUID.fromString(serviceUuid);
            }
            if (command.has("serviceUuids") || BleOperation.valueOf(controller.operation).ordinal() == 0)
            {
                String serviceUuids = command.optString("serviceUuids").trim();
                // Trimmed only at the ends, so "a, b" splits into "a" and " b".
                controller.serviceUuids = StringUtils2.isEmpty(serviceUuids) ? null : serviceUuids.split(",");
            }
            if (command.has("charUuid"))
            {
                String charUuid = command.getString("charUuid");
                controller.characteristicUuid = !StringUtils2.isEmpty(charUuid) ? UUID.fromString(charUuid) : null;
            }
            if (command.has("event"))
            {
                controller.event = command.getInt("event");
            }
            if (command.has("value"))
            {
                controller.value = command.getString("value");
            }
            if (command.has("autoConnect"))
            {
                command.getBoolean("autoConnect");
            }
        }
        catch (Exception e)
        {
            // Parse errors are only logged; dispatch continues with whatever fields were set
            // before the failure.
            Log.e("BLE_TAG", "JSONObject parsing Exception: " + Log.getStackTraceString(e));
        }

        try
        {
            // The parsed operation is stored in operationType before dispatch. Scan start and stop
            // run on this thread; the device and characteristic operations are posted to the
            // controller's handler and run later on its thread.
            switch ((controller.operationType = BleOperation.valueOf(controller.operation)).ordinal())
            {
                case 0:
                {
                    Log.i("BLE_TAG", "SCANSTART");
                    // Earlier results are cleared and any running scan is stopped, with errors
                    // only logged, before a new scan starts using the event value.
                    controller.scanResults.clear();
                    try
                    {
                        BleScanner.Holder.instance.stopScan();
                    }
                    catch (Exception e)
                    {
                        Log.e("BLE_TAG", Log.getStackTraceString(e));
                    }
                    controller.startScan(controller.event);
                    break;
                }
                case 1:
                {
                    Log.i("BLE_TAG", "SCANSTOP");
                    try
                    {
                        BleScanner.Holder.instance.stopScan();
                    }
                    catch (Exception e)
                    {
                        Log.e("BLE_TAG", Log.getStackTraceString(e));
                    }
                    break;
                }
                case 2:
                {
                    Log.i("BLE_TAG", "DEVICECONNECT");
                    controller.handler.post(new ConnectDeviceTask(controller));
                    break;
                }
                case 3:
                {
                    Log.i("BLE_TAG", "DEVICEDISCONNECT");
                    controller.handler.post(new DisconnectDeviceTask(controller));
                    break;
                }
                case 4:
                {
                    Log.i("BLE_TAG", "SERVICESLIST");
                    controller.handler.post(new ListServicesTask(controller));
                    break;
                }
                case 5:
                {
                    Log.i("BLE_TAG", "CHARACTERISTICSLIST");
                    controller.handler.post(new ListCharacteristicsTask(controller));
                    break;
                }
                case 6:
                {
                    Log.i("BLE_TAG", "CHARACTERISTICREAD");
                    controller.handler.post(new ReadCharacteristicTask(controller));
                    break;
                }
                case 7:
                {
                    Log.i("BLE_TAG", "CHARACTERISTICWRITE");
                    controller.handler.post(new WriteCharacteristicTask(controller));
                    break;
                }
                case 9:
                {
                    Log.i("BLE_TAG", "REGISTERNOTIFICATION");
                    controller.handler.post(new RegisterNotificationTask(controller));
                    break;
                }
                case 10:
                {
                    Log.i("BLE_TAG", "REGISTERNOTIFICATION");
                    controller.handler.post(new UpdateNotificationTask(controller));
                    break;
                }
                case 11:
                {
                    Log.i("BLE_TAG", "ERROR:");
                    // Copies the event value into errorCode; nothing else is done for this
                    // operation.
                    controller.errorCode = controller.event;
                    break;
                }
                case 12:
                {
                    Log.i("BLE_TAG", "INIT");
                    // Calls initialize with true.
                    controller.initialize(true);
                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            Log.e("BLE_TAG", Log.getStackTraceString(e));
        }
        // Runs after every command, even after logged errors. It closes and clears whatever the
        // ID's slot holds, because the BLE path never stores a handle there.
        closeConnection(connectionId);

    }
}
