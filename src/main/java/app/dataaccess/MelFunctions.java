/*
 * Implements the script interpreter's built-in functions on Android by passing each call to
 * platform services reached through the service manager and the AppContext cast of its service
 * factory. The areas covered are connections, files, images, masterdata, containers, variables,
 * pricing procedures, logging and device data. State shared across calls lives in four places: the
 * connection table (handle to EntryRecord), the stack of variable scopes, the pricing procedure
 * registry and the session settings. Read, write and close calls on a connection expect connect()
 * to have registered its handle first, and they look that handle up in the table. Most failures
 * are either wrapped in an AppException carrying the script's muid and thrown, or reported to the
 * error handler while a neutral value is returned.
 */
package app.dataaccess;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;


import app.messages.MessageFormatter;

import app.barcode.BarcodeFactory;
import app.barcode.BarcodeException;

import app.barcodeconfig.BarcodeConfig;
import app.barcodeconfig.BarcodeConfigException;
import app.barcodeconfig.BarcodeOptions;

import app.storage.DatabaseManager;
import app.storage.ClientUpdateStore;
import app.storage.MasterdataStore;
import app.storage.DataContainerDao;

import app.dispatch.AppConfig;
import app.dispatch.StartupDelegate;

import app.checksum.Checksum;

import com.movilitas.zenlaro.client.barcode.impl.AbstractBarcodeBean;
import com.movilitas.zenlaro.client.barcode.impl.ConfigurableBarcodeGenerator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;
import java.util.TimeZone;

import app.pricing.ScriptContext;
import app.pricing.ItemTable;
import app.pricing.RunLog;
import app.pricing.PricingEngine;
import app.pricing.CampaignCalculator;
import app.pricing.FreeGoodsCalculator;
import app.pricing.ConditionCheck;
import app.pricing.RangeLoader;
import app.pricing.PricingException;
import app.pricing.PricingUtils;

import app.manager.AppSettings;
import app.manager.ServiceManager;

import app.customization.CustomizationManager;

import app.core.AppContext;
import app.core.ConnectionManager;
import app.core.NetworkMonitor;
import app.core.DeviceInfo;
import app.core.PropertyLoader;
import app.core.ArchiveStore;
import app.core.ImageConverter;
import app.core.LogFileManager;
import app.core.ContextHolder;
import app.core.CacheCleaner;

import app.service.SettingsStore;
import app.service.RemoteService;
import app.model2.TimedKey;

import app.synevel.VariableRecord;

import app.files2.FileAccessor;

import app.files3.ExternalStorage;
import app.files3.FileUtils;

import app.stream.StreamHandle;

import net.jalvovia.HttpConnection;

import app.masterdata.MelVar;
import app.masterdata.MasterdataCbo;
import app.masterdata.PoolRecord;

import app.error.AppException;

import app.script.ScriptInterpreter;
import app.script.CacheEntry;

import app.render.RotatedPageCanvas;

import app.format.KeyFormatter;

import app.filepath.PathResolver;

import app.util2.ValueUtils;

import app.gps.GpsProvider;

import app.logfiles.SecureStore;

import app.image.PcxEncoder;
import app.image.Cropper;

import app.util3.StringUtils2;

import app.entry.EntryRecord;
import app.entry.NotificationHelper;

import app.network.NetworkInfo2;

import app.io.ConnectionInfo;

import app.location.GpsTracker;

import app.serial.SerialCodec;

import cipher.ActionResolver;

import app.result.ResultSettings;

import app.imagecodec.ImageSize;
import app.imagecodec.ImageHeaders;

import app.client.PropertiesStore;


import app.text.StringConcat;

/**
 * MEL built-in functions backed by the platform services.
 */
public abstract class MelFunctions extends ScriptInterpreter {

    /**
     * The data access context of the running MEL script.
     */
    public final MELDataAccessManager context;

    /**
     * Key resolver passed in at construction; getEncryptionKey hands back this same instance.
     */
    public final ActionResolver encryptionKey;

    /**
     * Platform service factory. Most methods cast it to AppContext to reach the connection
     * manager, image converter, property reader and location provider. When the needed service is
     * null they return null or a neutral value instead of failing.
     */
    public final ResultSettings platform;

    /**
     * Scoped hash table stack; the context's own variable table is used while it is empty.
     */
    public final Stack hashtableStack = new Stack();

    /**
     * Key registry shared by registerKeys and fireKeyEvent. Its entries table maps a key name to a
     * table of subscribed handles.
     */
    public final KeyRegistry subscriptions;

    /**
     * Service manager that supplies the other collaborators in the constructor. It also holds the
     * three encryption key slots and the backup and restore paths that script calls set.
     */
    public final ServiceManager settings;

    /**
     * The collection of current connection instances.
     */
    public final DatabaseManager connectionTable;

    /**
     * Session settings. They hold the flag bit set, the default text encoding, log level and
     * destination, connection properties and client data; several of these are persisted through
     * their store.
     */
    public final AppSettings sessionState;

    /**
     * Resource store used for icon data, icon sizes and custom properties.
     */
    public final CustomizationManager resourceStore;

    /**
     * Clock that log() reads once per call to timestamp the message line.
     */
    public final AppConfig clock;

    /**
     * The exception handler of this app.
     */
    public StartupDelegate errorHandler;

    /** Defined pricing procedures and their configuration, created on first registration. */
    public ScriptContext procedureRegistry = null;

    /**
     * Apart from the data access context and the key resolver, every collaborator is copied from a
     * field of the service manager. The manager must therefore be fully populated before any
     * subclass is constructed, and later reassignments of its fields are not seen here.
     */
    public MelFunctions(final ServiceManager      settings,
                        final MELDataAccessManager context,
                        final ActionResolver     encryption) {

        super(false, false);
        this.clock = settings.config;
        this.settings = settings;
        this.connectionTable = settings.connectionTable;
        this.sessionState = settings.syncHelper;
        this.resourceStore = settings.synevelManager;
        this.platform = settings.spiFactory;
        ((AppContext) this.platform).getEngine();
        this.errorHandler = settings.errorDelegate;
        this.context = context;
        this.encryptionKey = encryption;
        this.subscriptions = settings.timer;
    }

    /**
     * Posts a CacheCleaner to the main thread's Looper. The cleanup runs later on the UI thread,
     * not inside the calling script thread, and this method returns before it has happened.
     */
    @Override
    public void postPlatformTask() {
        final AppContext appContext = (AppContext) this.settings.spiFactory;
        new Handler(Looper.getMainLooper()).post(new CacheCleaner(appContext));
    }

    /**
     * Returns null when no connection manager exists or the slot does not hold an HttpConnection.
     * A handle bound to a non-HTTP URL, or any failure in the lookup, becomes an AppException.
     * Errors raised while reading the message itself are swallowed, so a null result does not tell
     * "no message" apart from a failed read.
     */
    @Override
    public String getHttpResponseMessage(final short connectionID) {
        final HttpConnection http;
        try {
            final NotificationHelper cl = ((AppContext) this.platform).dataStore;
            if (cl == null) {
                return null;
            }

            // The protocol check goes by the URL recorded in the connection table, so an unknown
            // handle is rejected before the live stream array is indexed.
            if (!this.isHttpConnection(connectionID)) {
                throw new Exception(
                        "getHttpResponseMessage() is only supported for connections bound to protocol HTTP or HTTPS.");
            }
            final StreamHandle c = ((ConnectionManager) cl).connections[connectionID];
            if (!(c instanceof HttpConnection)) {
                return null;
            }
            http = (HttpConnection) c;
        }
        catch (final Exception e) {
            throw new AppException((short) 495,
                    KeyFormatter.format("getHttpReponseMessage() for connectionID=", connectionID, " failed."), e,
                    (byte) 2,
                    new Integer(this.context.muid));
        }
        String message = null;
        try {
            message = http.connection.getResponseMessage();
        }
        catch (final Exception e) {
            // the message stays null
        }
        return message;
    }

    /**
     * Writes only when the archive service (checker) is present; without it the call silently does
     * nothing. Every validation or write failure is reported to the error handler instead of
     * thrown, so the script continues either way.
     */
    @Override
    public void saveImageToMediaStorage(final byte[] imageData, final String fileName) {
        if (((AppContext) this.settings.spiFactory).checker != null) {
            try {
                if (StringUtils2.isEmptyBytes(imageData)) {
                    throw new Exception("There is no valid image data provided.");
                }
                final byte detectedImageType = ImageHeaders.getImageType(imageData);
                // Only two detected image types are accepted. Any other type is rejected, and the
                // error message carries the type's format name.
                if (detectedImageType != 0 && detectedImageType != 2) {
                    throw new Exception("The image type " + ImageHeaders.getFormatName(detectedImageType)
                            + " is not supported.");
                }
                if (StringUtils2.isEmpty(fileName)) {
                    throw new Exception("There is no valid fileName provided.");
                }
                // Prefer the pictures directory, fall back to DCIM.
                File outFile = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES);
                if (outFile == null) {
                    final File dcim = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DCIM);
                    if (dcim != null) {
                        outFile = dcim;
                    }
                }
                if (outFile == null) {
                    throw new Exception("Could not find media storage path.");
                }
                // Comparing canonical paths keeps the file inside the media directory. A fileName
                // such as "../x.png" resolves to the parent directory, fails the prefix test and
                // is rejected. Appending the separator also rejects a sibling directory whose name
                // merely starts with the media directory's name.
                final File target = new File(outFile, fileName);
                final String basePath = outFile.getCanonicalPath();
                if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
                    throw new Exception("The fileName " + fileName + " does not denote a file in the media storage path.");
                }
                FileUtils.writeBytes(target, imageData);
            }
            catch (final Exception e) {
                final AppException ie = new AppException((short) 493,
                        MessageFormatter.format(e, new StringBuilder("saveImageToMediaStorage() failed ("), ")"),
                        null, (byte) 2);
                this.errorHandler.reportException(ie);
            }
        }
    }

    /**
     * A handle that is not in the connection table is reported, not thrown. If the handle is known
     * but no connection manager exists, nothing happens and the entry stays in the table.
     * Exceptions raised while closing become an AppException.
     */
    @Override
    public void closeConnection(final short connectionId) {
        try {
            if (((Hashtable) this.connectionTable.resource).containsKey(new Short(connectionId))) {
                final NotificationHelper cl = ((AppContext) this.platform).dataStore;
                if (cl != null) {
                    ((ConnectionManager) cl).closeConnection(connectionId);
                    // The entry is removed only after a successful close. Removing it frees the
                    // handle for reuse by connect(), which always takes the lowest free slot.
                    this.connectionTable.removeEntry(connectionId);
                }
            }
            else {
                this.errorHandler.reportException(
                        new AppException((short) 385,
                                "Closing connection on connectionID=" + (int) connectionId
                                        + " failed since no connection for this id exists.",
                                (byte) 2,
                                new Integer(this.context.muid)));
            }
        }
        catch (final Exception e) {
            throw new AppException((short) 385,
                    connectionId, e,
                    (byte) 2,
                    new Integer(this.context.muid));
        }
    }

    /**
     * Script icon ids are shifted by a fixed offset before the resource lookup, so icon id 5 is
     * fetched as resource 233. Failures are reported and an empty array is returned rather than
     * null, so callers can always read the length.
     */
    @Override
    public byte[] getIconData(final byte iconId) {
        try {
            return this.resourceStore.getIconData((short) (iconId + 228));
        }
        catch (final Exception e) {
            final int muid = this.context.muid;
            this.errorHandler.reportException(new AppException((short) 416,
                    "Exception occured upon loading icon data for icon ID: " + iconId, e,
                    (byte) 2, new Integer(muid)));
            return new byte[0];
        }
    }

    /**
     * Each pushed table becomes the current scope for getVariable and setVariable until popScope
     * removes it. Pushes and pops must be paired, because popping an empty java.util.Stack throws
     * EmptyStackException.
     */
    @Override
    public void pushScope() {
        this.hashtableStack.push(new Hashtable<>());
    }

    @Override
    public Hashtable processTable(final Hashtable table) {
        throw null;
    }

    @Override
    public void registerTimer(final short id, final String name, final long time) {
    }

    @Override
    public Hashtable transformTable(final Hashtable table) {
        throw null;
    }

    /**
     * On success returns a table with the keys type, width, height and filesize. Empty input, or
     * data that is neither a recognised image nor PCX, is reported and null is returned.
     */
    @Override
    public Hashtable getImageInfo(final byte[] imageData) {
        if (StringUtils2.isEmptyBytes(imageData)) {
            this.errorHandler.reportException(new AppException((short) 482,
                    "getImageInfo() failed - imageData is empty", null, (byte) 2));
        }
        else {
            final byte imageType = ImageHeaders.getImageType(imageData);
            // PCX is tested separately because a PCX buffer can get -1 from getImageType and would
            // otherwise be refused.
            if (imageType != -1 || ImageHeaders.isPcx(imageData)) {
                final ImageSize size = ImageHeaders.parse(imageData);
                final Hashtable info = new Hashtable<>();
                // The PCX test comes first, so a PCX buffer is labelled "pcx" whatever type byte
                // getImageType gave it.
                if (ImageHeaders.isPcx(imageData)) {
                    info.put("type", "pcx");
                }
                else {
                    info.put("type", ImageHeaders.getFormatName(imageType));
                }
                info.put("width", size.width);
                info.put("height", size.height);
                info.put("filesize", size.fileSize);
                return info;
            }
            this.errorHandler.reportException(new AppException((short) 482,
                    "getImageInfo() failed - imageData represents not an image or an unsupported image type", null,
                    (byte) 2));
        }
        return null;
    }

    @Override
    public Object findMasterdata(final long poolId, final String key, final Hashtable filter,
                                 final Hashtable options) {
        return this.context.execute(poolId, key, filter, options);
    }

    /**
     * Commits global variables before local ones. If the global commit fails, the exception is
     * thrown at once and the local variables stay uncommitted. A null store on either side is
     * simply skipped.
     */
    @Override
    public void finishScript() {
        final MELDataAccessManager dataAccess = this.context;
        final VariableDataAccess globals = dataAccess.globalVariables;
        if (globals != null) {
            try {
                globals.commit();
            }
            catch (final Exception e) {
                throw new AppException((short) 338,
                        dataAccess, e, (byte) 3, new Integer(dataAccess.muid));
            }
        }
        final VariableDataAccess locals = dataAccess.localVariables;
        if (locals != null) {
            try {
                locals.commit();
            }
            catch (final Exception e) {
                throw new AppException((short) 338,
                        dataAccess, e, (byte) 3, new Integer(dataAccess.muid));
            }
        }
    }

    @Override
    public long getSyncTimestamp() {
        return this.sessionState.syncTimestamp;
    }

    /**
     * Reads at most the size limit recorded for the handle when connect() opened it. The encoding
     * is chosen in this order: the argument, then the session default, then the device default. An
     * unsupported name is reported and the bytes are decoded with the device default, so the
     * caller still gets text.
     */
    @Override
    public String readTextAll(final short connectionId, final String encoding) {
        try {
            final NotificationHelper cl = ((AppContext) this.platform).dataStore;
            if (cl != null) {
                final EntryRecord lEntry = this.connectionTable.getEntry(connectionId);
                // A missing table entry means the handle was closed or never opened. This is
                // raised as an Exception inside the try, so the caller sees it as an AppException
                // carrying this message.
                if (lEntry == null) {
                    throw new Exception("Cannot read from connectionID= " + (int) connectionId
                            + " since connection does not exist anymore.");
                }
                final int defaultBytes = lEntry.size;
                final byte[] bytesToRead = ((ConnectionManager) cl).readTextAll(connectionId, defaultBytes);

                String encodingToUse = encoding;
                // Lets see if an encoding was passed in to this function
                if (encodingToUse == null) {
                    encodingToUse = this.sessionState.encodingName;
                }

                if (encodingToUse == null) {
                    // No default was set so just use the device default.
                    return new String(bytesToRead);
                }
                try {
                    return new String(bytesToRead, encodingToUse);
                }
                catch (final UnsupportedEncodingException e) {
                    this.reportError(
                            "The specified encoding: " + encodingToUse
                                    + " is not supported on your device. readTextAll was executed using the device's default encoding instead",
                            e);
                    return new String(bytesToRead);
                }
            }
            // Reached only when no connection manager exists; the script then gets null instead of
            // an error.
            return null;
        }
        catch (final Exception e) {
            throw new AppException((short) 387, e.getMessage(), e,
                    (byte) 2,
                    new Integer(this.context.muid));
        }
    }

    /**
     * When all three keys are given, only that one procedure is removed. If any key is null, the
     * whole registry table is cleared. Only when all three are null is the registry itself
     * dropped, so the next registration creates a new ScriptContext. Example: usage null with
     * procedure and action set clears every entry but keeps the registry object.
     */
    @Override
    public void unregisterUsage(final String usage, final String procedure, final String action) {
        final ScriptContext registry = this.procedureRegistry;
        if (registry != null) {
            if (usage != null && procedure != null && action != null) {
                final String key = PricingEngine.composeKey(usage, procedure, action);
                registry.variables.remove(key);
            }
            else {
                registry.variables.clear();
            }
        }
        if (usage == null && procedure == null && action == null) {
            this.procedureRegistry = null;
        }
    }

    /**
     * Local variables are keyed by a string that StringUtils2.keyOf derives from the numeric id.
     * Scoped variables in getVariable use a Short key instead, so the two namespaces never share
     * entries.
     */
    @Override
    public CacheEntry getLocalVariable(final short id) {
        return this.context.getLocalVariables().getVariable(StringUtils2.keyOf(id));
    }

    /**
     * A length of zero or less reads without a buffer, up to the entry's size limit. A positive
     * length allocates exactly that buffer. A length above the limit is refused before any read:
     * with a limit of 5242880, asking for 6000000 bytes throws.
     */
    @Override
    public byte[] readBinary(final short connectionId, final int length) {
        try {
            final NotificationHelper cl = ((AppContext) this.platform).dataStore;
            // The table lookup happens before the manager check, so a closed handle fails even
            // when no connection manager exists.
            final EntryRecord lEntry = this.connectionTable.getEntry(connectionId);
            if (lEntry == null) {
                throw new Exception("Cannot read from connectionID= " + (int) connectionId
                        + " since connection does not exist anymore.");
            }
            if (cl != null) {
                if (length <= 0) {
                    final int defaultBytes = lEntry.size;
                    return ((ConnectionManager) cl).readBinary(connectionId, null, defaultBytes);
                }
                final int defaultBytes = lEntry.size;
                if (length > defaultBytes) {
                    throw new Exception("Cannot read " + length
                            + " bytes from connectionID=" + (int) connectionId
                            + " since the max read limit of 5242880 bytes is exceeded.");
                }
                final byte[] buffer = new byte[length];
                return ((ConnectionManager) cl).readBinary(connectionId, buffer, defaultBytes);
            }
            // Reached only for a known handle with no connection manager; null is returned rather
            // than an error.
            return null;
        }
        catch (final Exception e) {
            throw new AppException((short) 387, e.getMessage(), e,
                    (byte) 2,
                    new Integer(this.context.muid));
        }
    }

    /**
     * Creates the registry lazily on first use. It stores one pricing object per composed
     * usage/procedure/action key, and a later registration with the same key replaces the earlier
     * object. Every calculator receives the registry's shared document, so all registered
     * procedures price the same ItemTable once isDocumentMatching sets it.
     */
    @Override
    public void registerDocumentItemsUsage(final String usage,
                                           final String procedure,
                                           final String action,
                                           final Hashtable itemParams,
                                           final Hashtable conditions,
                                           final Hashtable scales,
                                           final Hashtable inputTable) {

        if (this.procedureRegistry == null) {
            this.procedureRegistry = new ScriptContext(this);
        }

        final ScriptContext registry = this.procedureRegistry;

        final String key = PricingEngine.composeKey(usage, procedure, action);
        // The usage must be exactly one character, because only its first character is switched
        // on. For example, "AB" is refused here even though 'A' is a known case.
        if (usage.length() != 1) {
            throw new IllegalArgumentException("Unsupported usage type");
        }
        // Each accepted character selects a calculator class: '3' RangeLoader, 'A'
        // CampaignCalculator, 'G' FreeGoodsCalculator, 'N' ConditionCheck. Any other character
        // throws, and nothing is stored for that key.
        switch (usage.charAt(0)) {
            case '3':
                final RangeLoader cp = new RangeLoader(registry.document,
                        usage, procedure, action,
                        itemParams,
                        conditions, scales, inputTable);
                registry.variables.put(key, cp);
                break;
            case 'A':
                final CampaignCalculator ccp = new CampaignCalculator(registry.document,
                        usage, procedure, action,
                        itemParams,
                        conditions, scales, inputTable);
                registry.variables.put(key, ccp);
                break;
            case 'G':
                final FreeGoodsCalculator sdp = new FreeGoodsCalculator(registry.document,
                        usage, procedure, action,
                        itemParams,
                        conditions, scales, inputTable);
                registry.variables.put(key, sdp);
                break;
            case 'N':
                final ConditionCheck gdp = new ConditionCheck(registry.document,
                        usage, procedure, action,
                        itemParams,
                        conditions, scales, inputTable);
                registry.variables.put(key, gdp);
                break;
            default:
                throw new IllegalArgumentException(StringConcat.concat("Unsupported usage type ", usage));
        }
    }

    /**
     * Returns null when the provider has no masterdata store. Whatever readMasterdata gives for
     * the key is converted by toHashtable. Read failures carry "poolId/key" in the AppException so
     * the failing entry can be identified.
     */
    @Override
    public Hashtable getMasterdataEntry(final long poolId, final String key) {
        final MELDataAccessManager dataAccess = this.context;
        final MasterdataStore store = dataAccess.provider.getMasterdataStore();
        Hashtable result;
        if (store == null) {
            result = null;
        }
        else {
            try {
                result = dataAccess.toHashtable(store.readMasterdata(poolId, key));
            }
            catch (final Exception e) {
                throw new AppException((short) 320, poolId + "/" + key, e, (byte) 2,
                        new Integer(dataAccess.muid));
            }
        }
        return result;
    }

    @Override
    public Hashtable filterTable(final Hashtable table) {
        throw null;
    }

    @Override
    public void registerDocumentAttributesUsage(final String usage,
                                                final Hashtable attributeParams,
                                                final Hashtable conditions,
                                                final Hashtable scales,
                                                final Hashtable inputTable) {
        if (this.procedureRegistry != null) {
        }
    }

    /**
     * Returns an SSID only when Wi-Fi is enabled and the supplicant state maps to CONNECTED or
     * OBTAINING_IPADDR; otherwise it returns null. Android reports SSIDs wrapped in double quotes,
     * and these are stripped, so "\"Office\"" becomes Office.
     */
    @Override
    public String getWifiSsid() {
        String output = null;

        final NetworkInfo2 mon = ((AppContext) this.settings.spiFactory).networkMonitor;
        if (mon != null) {
            final WifiManager wifi = (WifiManager) ((NetworkMonitor) mon).context.getSystemService("wifi");
            if (wifi.isWifiEnabled()) {
                final WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(info.getSupplicantState());
                    if ((state == NetworkInfo.DetailedState.CONNECTED)
                            || (state == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
                        output = info.getSSID();
                        if (!StringUtils2.isEmpty(output)) {
                            output = info.getSSID().replace("\"", "");
                        }
                    }
                }
            }
        }
        return output;
    }

    /**
     * The steps must run in this order. The container value is first decrypted with the data
     * access handle. A cipher resolver is then chosen from the session key slots, and finally the
     * payload is deserialised with that resolver and the container's salt. Returns null when there
     * is no DAO or no container of that name.
     */
    @Override
    public final Object loadContainer(final String name) {
        final MELDataAccessManager dataAccess = this.context;
        try {
            final DataContainerDao dao = dataAccess.getDataTable();
            Object value = null;
            if (dao != null) {
                final MelVar container = dao.loadContainer(name);
                if (container != null) {
                    container.decryptValue(dataAccess.handle);
                    final ActionResolver resolver = ServiceManager.resolveCipher(container, null,
                            dataAccess.session.keys);
                    value = SerialCodec.secureBytesToObject(container.payload, resolver, MelVar.KEY_HELPER, container.salt);
                }
            }
            return value;
        }
        catch (final Exception e) {
            throw new AppException((short) 312, name, e, (byte) 2, new Integer(dataAccess.muid));
        }
    }

    @Override
    public void registerDocumentTablesUsage(final String usage,
                                            final Hashtable
                                                    inputTable,
                                            final Hashtable tableItems,
                                            final Hashtable conditionClasses,
                                            final Hashtable shippingTimes,
                                            final Hashtable schedules,
                                            final Hashtable mwStTax,
                                            final Hashtable countyTax,
                                            final Hashtable cityTax) {
        if (this.procedureRegistry != null) {
        }
    }

    /**
     * Only values 0 through 4 from the monitor pass through. Anything else, or a missing monitor,
     * becomes -1, so scripts see a single "unknown" value.
     */
    @Override
    public byte getSignalLevel() {
        final NetworkInfo2 mon = ((AppContext) this.settings.spiFactory).networkMonitor;
        if (mon != null) {
            final byte output = ((NetworkMonitor) mon).getSignalLevel();
            if (output > -1 && output <= 4) {
                return output;
            }
        }
        return -1;
    }

    /**
     * The pre-check encodes "a" only to learn whether the encoding name is supported, and reports
     * it if not. The name is still passed on to the connection manager unchanged, and the report
     * does not stop the read. With no argument the session default is used, and a null name is
     * passed on as null.
     */
    @Override
    public String readTextLine(final short connectionId, final String encoding) {
        String encodingToUse = encoding;

        /* Check and report an invalid encoding before reading. */
        try {
            if (encodingToUse == null) {
                encodingToUse = this.sessionState.encodingName;
            }
            if (encodingToUse != null) {
                "a".getBytes(encodingToUse);
            }
        }
        catch (final UnsupportedEncodingException e) {
            this.reportError(
                    "The specified encoding: " + encodingToUse
                            + " is not supported on your device. readTextLine was executed using the device's default encoding instead",
                    e);
        }

        try {
            final NotificationHelper cl = ((AppContext) this.platform).dataStore;
            if (cl != null) {
                return ((ConnectionManager) cl).readTextLine(connectionId, encodingToUse);
            }
            return null;
        }
        catch (final Exception e) {
            final Integer muid = new Integer(this.context.muid);
            throw new AppException((short) 387, e.getMessage(), e,
                    (byte) 2,
                    muid);
        }
    }

    /**
     * Needs an earlier registerDocumentItemsUsage with the same usage, procedure and action,
     * otherwise it throws IllegalStateException. It builds a fresh ItemTable as the registry's
     * current document and runs the four calculation steps in order. Returns true only when every
     * step finishes. An exception from a step goes to the procedure's reportError and false is
     * returned. With no registry at all it returns false without pricing anything.
     */
    @Override
    public boolean isDocumentMatching(final String documentType,
                                      final String usage,
                                      final String procedure,
                                      final String action,
                                      final Hashtable itemParams,
                                      final Hashtable subTables,
                                      final Hashtable nestedTables,
                                      final Hashtable messageTable)
            throws Exception {
        final ScriptContext registry = this.procedureRegistry;
        if (registry != null) {
            final String usageKey = PricingEngine.composeKey(usage, procedure, action);

            final PricingEngine pricingProcedure
                    = (PricingEngine) registry.variables.get(usageKey);
            if (pricingProcedure == null) {
                throw new IllegalStateException("Requested procedure not initialized");
            }
            // The new table replaces the registry's previous document, so readTrailer afterwards
            // reports this documentType.
            final ItemTable table = new ItemTable(documentType);
            registry.table = table;
            table.values = itemParams;
            table.subTables = subTables;
            table.nestedTables = nestedTables;
            // Item numbers come from the keys of subTables, and the last one becomes the selected
            // item. With no sub tables posnrs is empty and selectedPosnr stays null.
            final String[] posnrs = StringUtils2.keysOf(subTables,
                    true,
                    null, null);
            table.posnrs = posnrs;
            table.selectedPosnr = null;
            if (posnrs.length > 0) {
                table.selectedPosnr = posnrs[posnrs.length - 1];
            }
            // Group the item numbers by their higher level item.
            table.extras = new Hashtable<>();
            // Builds extras, which maps a higher-level item number to the item numbers below it.
            // Example: with items 000010 and 000020, where 000020 has UEPOS 000010, extras becomes
            // {"000010": ["000020"]}. A UEPOS that is null, empty or "000000" marks a top-level
            // item and adds nothing.
            int i = 0;
            while (i < table.posnrs.length) {
                final String p = table.posnrs[i];
                final String hp = PricingUtils.toStringOrNull(table.getNestedValue(p, "UEPOS"));
                if (hp != null && !"".equals(hp)
                        && !"000000".equals(hp)) {
                    ArrayList s = (ArrayList) table.extras.get(hp);
                    if (s == null) {
                        s = new ArrayList<>();
                        table.extras.put(hp, s);
                    }
                    s.add(p);
                }
                i++;
            }
            final ItemTable onlyDocument = registry.table;
            // Each run gets a new RunLog built from the procedure's identifiers, and it collects
            // messages into the caller's messageTable.
            pricingProcedure.messages = new RunLog(pricingProcedure.usageCode, pricingProcedure.procedureId,
                    pricingProcedure.stepId,
                    messageTable,
                    pricingProcedure.session);

            pricingProcedure.document = onlyDocument;

            try {
                // The four steps run in this fixed order. An exception in one skips the rest and
                // lands in the matching catch.
                pricingProcedure.resetCalculation();
                pricingProcedure.evaluateConditionFlags();
                pricingProcedure.evaluateItems();
                pricingProcedure.calculateConditions();
                return true;
            }
            catch (final PricingException pe) {
                pricingProcedure.reportError(pe);
            }
            catch (final Exception e) {
                pricingProcedure.reportError(e);
            }
            finally {
                // Work state is cleared and the log is written and finalised even after an error.
                // The procedure therefore keeps no per-run state between calls, and messageTable
                // always receives the position messages.
                pricingProcedure.stepItems = null;
                pricingProcedure.groupTotals = null;
                pricingProcedure.conditionFlags = null;
                pricingProcedure.workValues = null;
                pricingProcedure.rangeValues = null;
                pricingProcedure.messages.logPositions(onlyDocument);
                pricingProcedure.messages.finalize();
                pricingProcedure.messages = null;
            }
        }
        return false;
    }

    /**
     * Only 0 through 2 from the monitor pass through; any other value, or a missing monitor,
     * yields -1.
     */
    @Override
    public byte getConnectionQuality() {
        final NetworkInfo2 mon = ((AppContext) this.settings.spiFactory).networkMonitor;
        if (mon != null) {
            final byte output = ((NetworkMonitor) mon).getConnectionQuality();
            if (output > -1 && output <= 2) {
                return output;
            }
        }
        return -1;
    }

    /**
     * Not supported on this platform: every call reports an error and changes nothing.
     * getPlatformType is called, but its result is discarded.
     */
    @Override
    public void connectNetwork(final boolean enable, final String name) {
        this.getPlatformType();
        this.errorHandler.reportException(new AppException((short) 380,
                "The MEL procedure connectNetwork() is not supported by platform 11", null,
                (byte) 2));
    }

    /**
     * Only 0 through 3 from the monitor pass through; any other value, or a missing monitor,
     * yields -1.
     */
    @Override
    public byte getNetworkCategory() {
        final NetworkInfo2 mon = ((AppContext) this.settings.spiFactory).networkMonitor;
        if (mon != null) {
            final byte output = ((NetworkMonitor) mon).getNetworkCategory();
            if (output > -1 && output <= 3) {
                return output;
            }
        }
        return -1;
    }

    /**
     * Writes through the local variable store using the same string key scheme as
     * getLocalVariable. Values set here are read back there, not through getVariable.
     */
    @Override
    public void setLocalVariable(final short id, final Object value) {
        this.context.getLocalVariables().setVariable(StringUtils2.keyOf(id), value);
    }

    /**
     * Returns null when the platform has no property reader.
     */
    @Override
    public Hashtable loadProperties(final String fileName) {
        final PropertyLoader loader = ((AppContext) this.platform).propertyReader;
        if (loader != null) {
            return loader.loadProperties(fileName);
        }
        return null;
    }

    /**
     * Records a callback on the session: the namespace as host, the interval in milliseconds and
     * an absolute expiry time. Example: 30 seconds gives logoutInterval 30000 and expiryTime now +
     * 30000. A new call overwrites any earlier callback, and isCallbackScheduled later tests the
     * same host and the remaining time.
     */
    @Override
    public void scheduleCallback(final long seconds, final byte[] data) {
        final MELDataAccessManager dataAccess = this.context;
        final ServiceManager manager = dataAccess.session;
        final String synevelKey = dataAccess.namespace;
        final int muid = dataAccess.muid;
        manager.host = synevelKey;
        manager.logoutInterval = seconds * 1000L;
        manager.expiryTime = System.currentTimeMillis() + manager.logoutInterval;
        manager.payload = data;
        manager.state = muid;
        // The controller states read the timer (timeRemaining, matchesHost) on each event.
    }

    /**
     * Both the archive path and the destination are joined onto the %SANDBOX% custom option path
     * and normalised to the platform separator before extraction. An empty archive path or a
     * missing archive throws. Every failure, including a missing archive service, is raised as an
     * AppException whose message wraps the cause.
     */
    @Override
    public void unzipArchive(final String inArchivePath, final String destination) {
        try {
            final ArchiveStore archiver = ((AppContext) this.settings.spiFactory).checker;
            final String separator = File.separator;

            if (StringUtils2.isEmpty(inArchivePath)) {
                throw new Exception("archive filepath string is empty, must point to a valid file.");
            }

            final String fullPath = StringUtils2.joinPath((String) this.settings.syncHelper.getCustomOptionMap().get("%SANDBOX%"), inArchivePath);
            final String destinationPath = StringUtils2.joinPath((String) this.settings.syncHelper.getCustomOptionMap().get("%SANDBOX%"), destination);

            if (!archiver.fileExists(fullPath)) {
                throw new Exception("archive " + fullPath + " does not exist.");
            }

            archiver.extractArchive(PathResolver.normalizePath(fullPath, separator),
                    PathResolver.normalizePath(destinationPath, separator));
        }
        catch (final Exception e) {
            throw new AppException((short) 430,
                    MessageFormatter.format(e, new StringBuilder("Error in unzipArchive ("), ")"),
                    null, (byte) 2);
        }
    }

    /**
     * Same as countMasterdataExtended with all six range bounds set to zero.
     */
    @Override
    public long countMasterdata(final long poolId, final String group, final String description, final String filter1,
                                final String filter2, final String filter3, final int filter4, final int filter5,
                                final int filter6) {
        return this.context.count(poolId, group, description, filter1, filter2, filter3, filter4, filter5,
                filter6, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public ImageSize getIconSize(final short id) {
        return this.resourceStore.getImageSize(id);
    }

    /**
     * Loads the whole properties file on every call and returns the one value. Returns null when
     * there is no property reader.
     */
    @Override
    public String getProperty(final String fileName, final String key) {
        final PropertyLoader loader = ((AppContext) this.platform).propertyReader;
        if (loader != null) {
            return (String) loader.loadProperties(fileName).get(key);
        }
        return null;
    }

    /**
     * The string is decoded to bytes, and an empty result clears the client data to null. The
     * change flag is set in both cases, and the current value is persisted at once under store
     * slot 29.
     */
    @Override
    public void setClientData(final String value) {
        final AppSettings appSettings = this.sessionState;
        final byte[] data = StringUtils2.decodeBytes(value);
        appSettings.clientDataChanged = true;
        if (StringUtils2.isEmptyBytes(data)) {
            appSettings.clientData = null;
        }
        else {
            appSettings.clientData = data;
        }
        appSettings.store.putBytes(29, appSettings.clientData);
    }

    /**
     * Updates an existing masterdata entry. With trackChanges set, it merges the change into the
     * newest pending client update for the same pool and key, so one update record per key carries
     * the combined changes. The entry must exist and a cipher must resolve for it, otherwise the
     * call fails. Steps: unpack the entry, read the pending update, compute new and old value
     * sets, write a new update record, delete the previous record's chunks, then rewrite the
     * entry. Any failure becomes an AppException naming key, pool and group.
     */
    @Override
    public final void updateMasterdata(final long poolId, final Hashtable values, final boolean trackChanges,
                                       final boolean transmit, final boolean overwrite) {
        final MELDataAccessManager dataAccess = this.context;
        final MasterdataStore store = dataAccess.provider.getMasterdataStore();
        // Unlike the read methods, a missing store is an error here rather than a null result.
        if (store == null) {
            throw new IllegalStateException();
        }
        try {
            final String key = ValueUtils.toStringValue(values.get("key"));
            if (StringUtils2.isEmpty(key)) {
                throw new IllegalStateException("Missing key");
            }
            final MasterdataCbo entry = store.readMasterdata(poolId, key);
            if (entry == null) {
                throw new IllegalStateException("Missing entry");
            }
            final ActionResolver resolver = ServiceManager.resolveCipher(entry, null,
                    dataAccess.session.keys);
            if (resolver == null) {
                // A missing cipher is first reported to the sink with the entry and pool id, and
                // then aborts the update.
                dataAccess.sink.reportException(new AppException((short) 323, entry.toString(), null,
                        (byte) 2, new Integer(dataAccess.muid), new Long(entry.poolId), null));
                throw new IllegalStateException("Missing password");
            }
            // The entry must be unpacked before its fields are compared with the call's values
            // below.
            entry.unpackData(dataAccess.handle, resolver);
            final String group = ValueUtils.toStringValue(values.get("group"));
            final String description = ValueUtils.toStringValue(values.get("description"));
            final String filter1 = ValueUtils.toStringValue(values.get("filter1"));
            final String filter2 = ValueUtils.toStringValue(values.get("filter2"));
            final String filter3 = ValueUtils.toStringValue(values.get("filter3"));
            final Long filter4 = ValueUtils.toLongValue(values.get("filter4"));
            final Long filter5 = ValueUtils.toLongValue(values.get("filter5"));
            final Long filter6 = ValueUtils.toLongValue(values.get("filter6"));
            final Object data = values.get("data");

            // Look up the latest pending client update of this entry.
            PoolRecord previous = null;
            // Only the newest pending update matters: ordering by changetime descending with LIMIT
            // 1 selects it. With trackChanges false, previous stays null and each call starts a
            // fresh record.
            if (trackChanges) {
                final ClientUpdateStore updates = dataAccess.provider.getStoreMetrics();
                final Cursor cursor = updates.database.rawQuery(
                        "SELECT changetime FROM MasterdataClientUpdate WHERE poolId = ? AND key = ? ORDER BY changetime DESC LIMIT 1",
                        new String[]{String.valueOf(poolId), key});
                try {
                    if (cursor.moveToFirst()) {
                        previous = updates.readUpdate(poolId, key, cursor.getLong(0));
                    }
                }
                finally {
                    cursor.close();
                }
            }
            if (previous != null) {
                // The pending record is unpacked with the same handle and resolver so its value
                // sets can be read.
                previous.unpack(dataAccess.handle, resolver, true);
            }
            // Without a pending update, both base value sets are empty MasterdataCbo objects for
            // the same pool and key.
            final MasterdataCbo updated = previous != null ? previous.secondary : new MasterdataCbo(poolId, key);
            final MasterdataCbo original = previous != null ? previous.primary : new MasterdataCbo(poolId, key);

            // New values: unchanged fields keep the value of the pending update.
            final String newGroup = StringUtils2.equalsNullSafe(group, entry.poolGroup) ? updated.poolGroup : group;
            // A field passed with the value the entry already holds counts as untouched and keeps
            // the pending record's secondary value; a changed field takes the call's value.
            // Example: entry group A and pending group B; a call with group A keeps B, while a
            // call with group C gives C.
            final String newDescription = StringUtils2.equalsNullSafe(description, entry.description)
                    ? updated.description : description;
            final String newFilter1 = StringUtils2.equalsNullSafe(filter1, entry.filter1) ? updated.filter1 : filter1;
            final String newFilter2 = StringUtils2.equalsNullSafe(filter2, entry.filter2) ? updated.filter2 : filter2;
            final String newFilter3 = StringUtils2.equalsNullSafe(filter3, entry.filter3) ? updated.filter3 : filter3;
            // Numeric filters are compared through Checksum.matches instead of equals, but
            // otherwise follow the same keep-or-replace rule.
            final Long newFilter4 = Checksum.matches(filter4, entry.filter4) ? updated.filter4 : filter4;
            final Long newFilter5 = Checksum.matches(filter5, entry.filter5) ? updated.filter5 : filter5;
            final Long newFilter6 = Checksum.matches(filter6, entry.filter6) ? updated.filter6 : filter6;
            // The data object is merged from the stored data, the call's data and, when an update
            // is pending, its secondary data.
            final Object newData = StringUtils2.mergeValue(entry.dataObject, data, previous != null ? updated.dataObject : null);
            final MasterdataCbo newValues = new MasterdataCbo(poolId, key);
            newValues.initialize(newGroup, newFilter1, newFilter2, newFilter3, newFilter4, newFilter5, newFilter6,
                    newDescription, newData, dataAccess.handle, resolver);

            // Old values: the first recorded value of each changed field.
            String oldGroup = updated.poolGroup;
            // Old values start from the pending record's secondary values. A field without one
            // falls back to the entry's current value, but only when the new value set has a value
            // for that field; otherwise it stays null.
            if (oldGroup == null) {
                oldGroup = newGroup != null ? entry.poolGroup : null;
            }
            String oldDescription = updated.description;
            if (oldDescription == null) {
                oldDescription = newDescription != null ? entry.description : null;
            }
            String oldFilter1 = updated.filter1;
            if (oldFilter1 == null) {
                oldFilter1 = newFilter1 != null ? entry.filter1 : null;
            }
            String oldFilter2 = updated.filter2;
            if (oldFilter2 == null) {
                oldFilter2 = newFilter2 != null ? entry.filter2 : null;
            }
            String oldFilter3 = updated.filter3;
            if (oldFilter3 == null) {
                oldFilter3 = newFilter3 != null ? entry.filter3 : null;
            }
            Long oldFilter4 = updated.filter4;
            if (oldFilter4 == null) {
                oldFilter4 = newFilter4 != null ? entry.filter4 : null;
            }
            Long oldFilter5 = updated.filter5;
            if (oldFilter5 == null) {
                oldFilter5 = newFilter5 != null ? entry.filter5 : null;
            }
            Long oldFilter6 = updated.filter6;
            if (oldFilter6 == null) {
                oldFilter6 = newFilter6 != null ? entry.filter6 : null;
            }
            // The old data merge takes its arguments in the opposite order to the new one and uses
            // the pending record's primary data as third argument.
            final Object oldData = StringUtils2.mergeValue(data, entry.dataObject, previous != null ? original.dataObject : null);
            final MasterdataCbo oldValues = new MasterdataCbo(poolId, key);
            oldValues.initialize(oldGroup, oldFilter1, oldFilter2, oldFilter3, oldFilter4, oldFilter5, oldFilter6,
                    oldDescription, oldData, dataAccess.handle, resolver);

            // The change time comes from the schema clock. If it equals the pending record's
            // timestamp, the code waits 10 ms and reads the clock again. deleteChunks below
            // removes the previous record by that timestamp, and an equal time would also match
            // the new record.
            long changeTime = dataAccess.schema.currentTime();
            if (previous != null && previous.timestamp == changeTime) {
                // Keep the change times of consecutive updates distinct.
                Thread.sleep(10L);
                changeTime = dataAccess.schema.currentTime();
            }
            final int synevelId = dataAccess.config.muid;

            final PoolRecord update = new PoolRecord(poolId, key, changeTime, oldValues, newValues,
                    synevelId, transmit, overwrite);
            // The record is packed with the same handle and resolver before it is written.
            update.pack(dataAccess.handle, resolver);
            dataAccess.provider.getStoreMetrics().writeUpdate(update);
            if (previous != null) {
                // The previous record is deleted only after the new one is written, so a failed
                // write leaves the earlier pending update in place.
                dataAccess.provider.getStoreMetrics().deleteChunks(poolId, key, previous.timestamp);
            }
            // The entry itself receives the raw values from the call, not the merged values from
            // the update record.
            entry.initialize(group, filter1, filter2, filter3, filter4, filter5, filter6, description, data,
                    dataAccess.handle, resolver);
            store.writeMasterdata(entry);
        }
        catch (final Exception e) {
            final String message = new StringBuilder("UpdateMasterdata failure for entry with key=")
                    .append(ValueUtils.toStringValue(values.get("key"))).append(", poolId=").append(poolId)
                    .append(", group=").append(ValueUtils.toStringValue(values.get("group"))).toString();
            throw new AppException((short) 340, message, e, (byte) 2, new Integer(dataAccess.muid));
        }
    }

    /**
     * Passes every bound through to the context's count; the non-extended form calls the same
     * count with the six range bounds at zero.
     */
    @Override
    public long countMasterdataExtended(final long poolId, final String group, final String description,
                                        final String filter1, final String filter2, final String filter3,
                                        final int filter4, final int filter5, final int filter6, final int from4,
                                        final int to4, final int from5, final int to5, final int from6,
                                        final int to6) {
        return this.context.count(poolId, group, description, filter1, filter2, filter3, filter4, filter5,
                filter6, from4, to4, from5, to5, from6, to6);
    }

    @Override
    public Hashtable mapTable(final Hashtable table) {
        throw null;
    }

    /**
     * Closes every connection in handles 0 to 3 and removes their table entries, freeing those
     * handles for connect().
     */
    @Override
    public void opSync() {
        final NotificationHelper cl = ((AppContext) this.platform).dataStore;
        final DatabaseManager table = this.settings.connectionTable;
        /* Close every open connection and drop it from the connection table. */
        for (short i = 0; i < 4; i++) {
            if (table.contains(i)) {
                ((ConnectionManager) cl).closeConnection(i);
                this.connectionTable.removeEntry(i);
            }
        }
    }

    @Override
    public int getEntryCount() {
        final MELDataAccessManager dataAccess = this.context;
        try {
            // Failures are wrapped with the provider as context at severity 3.
            return dataAccess.provider.getSize();
        }
        catch (final Exception e) {
            throw new AppException((short) 314, dataAccess.provider, e, (byte) 3, new Integer(dataAccess.muid));
        }
    }

    @Override
    public int getRecordCount() {
        final MELDataAccessManager dataAccess = this.context;
        try {
            return dataAccess.provider.getRecordCount();
        }
        catch (final Exception e) {
            throw new AppException((short) 246, dataAccess.provider, e, (byte) 3, new Integer(dataAccess.muid));
        }
    }

    /**
     * Only the keys of the table are read; its values are ignored. Each String key adds the handle
     * to that name's handle set in entries, which is created on first use. The handle is both key
     * and value, so registering the same handle twice leaves a single entry. Any non-String key
     * adds the handle to aliases instead.
     */
    @Override
    public void registerKeys(final Hashtable keys, final int handle) {
        final KeyRegistry registry = this.subscriptions;
        final Enumeration enumeration = keys.keys();
        final Integer handleKey = new Integer(handle);
        while (enumeration.hasMoreElements()) {
            final Object key = enumeration.nextElement();
            if (key instanceof String) {
                final String name = (String) key;
                Hashtable handles = (Hashtable) registry.entries.get(name);
                if (handles == null) {
                    handles = new Hashtable<>();
                    registry.entries.put(name, handles);
                }
                handles.put(handleKey, handleKey);
                continue;
            }
            registry.aliases.put(handleKey, handleKey);
        }
    }

    /**
     * Extracts from a source relative to the sandbox into the stored webapp root, optionally
     * extended by destination, and then stores the final path as the new root. Example: root /w
     * with destination app or /app gives /w/app in both cases. setValue runs only after extraction
     * succeeds, so a failed deploy leaves the stored root unchanged.
     */
    @Override
    public void deployWebapp(final String pathToLocalOrRemoteDirOrZip, final String destination) {
        try {
            final ArchiveStore archiver = ((AppContext) this.settings.spiFactory).checker;
            final String separator = File.separator;
            final SettingsStore webapps = this.settings.dataAccess.getSettingsStore();
            if (StringUtils2.isEmpty(pathToLocalOrRemoteDirOrZip)) {
                throw new Exception("Archive filepath string is empty, must point to a valid file.");
            }

            String destinationPath = webapps.getValue();
            if (!StringUtils2.isEmpty(destination)) {
                final String relativeDestinationPath = PathResolver.normalizePath(destination, separator);
                if (!relativeDestinationPath.startsWith(separator)) {
                    destinationPath = destinationPath + separator + relativeDestinationPath;
                }
                else {
                    destinationPath = destinationPath + relativeDestinationPath;
                }
            }

            // Fails when both the stored root and the destination are empty, because there is
            // nowhere to extract to.
            if (StringUtils2.isEmpty(destinationPath)) {
                throw new Exception("Cannot deploy to destination filepath (" + destination + "), is not a valid directory path.");
            }

            archiver.extractArchive(PathResolver.normalizePath(
                    StringUtils2.joinPath((String) this.settings.syncHelper.getCustomOptionMap().get("%SANDBOX%"), pathToLocalOrRemoteDirOrZip),
                    separator), destinationPath);
            webapps.setValue(destinationPath);
        }
        catch (final Exception e) {
            throw new AppException((short) 431,
                    new StringBuilder("error in deployWebapp: ").append(e).toString(), null,
                    (byte) 2);
        }
    }

    /**
     * Deletes the contents of the log directory when a log store exists. Failures are reported,
     * not thrown, and without a log store the call does nothing.
     */
    @Override
    public void opWipe() {
        final SecureStore logStore = ((AppContext) this.settings.spiFactory).prefs;
        if (logStore != null) {
            try {
                FileUtils.clearDirectory(((LogFileManager) logStore).logDir);
            }
            catch (final Exception e) {
                this.errorHandler.reportException(new AppException((short) 492,
                        MessageFormatter.format(e, new StringBuilder("wipeLogFiles() failed ("), ")"),
                        null, (byte) 2));
            }
        }
    }

    @Override
    public void clearFlag(final byte flag) {
        final AppSettings appSettings = this.sessionState;
        // Clears one bit of the 64-bit flag set and persists the result under store slot 38.
        // Example: flags 0b1010 with clearFlag(3) leaves 0b0010. Java uses only the low six bits
        // of a long shift count, so flag 65 acts like flag 1.
        final long flags = appSettings.flags &= ~(1L << flag);
        appSettings.store.putLong(38, flags);
    }

    @Override
    public void writeBinary(final short connectionId, final byte[] inputData) {
        // The read-only check runs before anything else, so writing to a read-only handle throws
        // even for empty data. Empty data or a missing connection manager then makes the call a
        // no-op.
        this.checkWritable(connectionId);
        if (!StringUtils2.isEmptyBytes(inputData)) {
            final NotificationHelper cl = ((AppContext) this.platform).dataStore;
            if (cl != null) {
                try {
                    ((ConnectionManager) cl).writeBinary(connectionId, inputData);
                }
                catch (final Exception e) {
                    final Integer muid = new Integer(this.context.muid);
                    throw new AppException((short) 383,
                            (int) connectionId + "/" + inputData, e,
                            (byte) 2,
                            muid);
                }
            }
        }
    }

    @Override
    public void setFlag(final byte flag) {
        final AppSettings appSettings = this.sessionState;
        // Sets one bit and persists the whole set under store slot 38, as clearFlag does. Example:
        // flags 0 with setFlag(4) gives 16.
        final long flags = appSettings.flags |= 1L << flag;
        appSettings.store.putLong(38, flags);
    }

    /**
     * A null value deletes the container, first reporting the deleted container at severity 1 when
     * one existed. Otherwise a new MelVar is saved, encrypted with a resolver chosen from the
     * config and a per-call password hash from the session's current time bytes. The MelVar also
     * carries the config's mode as key index and the schema's current time.
     */
    @Override
    public final void storeContainer(final String name, final Object value, final short type) {
        final MELDataAccessManager dataAccess = this.context;
        try {
            final DataContainerDao dao = dataAccess.getDataTable();
            final byte keyIndex = dataAccess.config.mode;
            final byte[] passwordHash = dataAccess.session.currentTimeBytes();
            final ServiceManager manager = dataAccess.session;
            final ActionResolver resolver = ServiceManager.resolveCipher(dataAccess.config, passwordHash,
                    manager.keys);
            if (value != null) {
                dao.saveContainer(new MelVar(dataAccess.muid, name, value, dataAccess.handle, resolver, type, keyIndex,
                        passwordHash, dataAccess.schema.now()));
            }
            else {
                final MelVar container = dao.loadContainer(name);
                if (container != null) {
                    dataAccess.sink.reportException(new AppException((short) 316,
                            "Deleted container: " + container, (byte) 1, new Integer(dataAccess.muid)));
                }
                dao.deleteContainer(name);
            }
        }
        catch (final Exception e) {
            throw new AppException((short) 311, name + "/" + value, e, (byte) 2, new Integer(dataAccess.muid));
        }
    }

    @Override
    public ImageSize getScreenSize() {
        return ((AppContext) this.platform).screen.getScreenSize();
    }

    /**
     * Only stores the path on the service manager; an empty path raises an AppException.
     */
    @Override
    public void setSecondaryRestoreSource(final String source) {
        try {
            if (StringUtils2.isEmpty(source)) {
                throw new Exception("The provided source is not a valid file path.");
            }
            this.settings.locale = source;
        }
        catch (final Exception e) {
            final Integer muid = new Integer(this.context.muid);
            throw new AppException((short) 436,
                    MessageFormatter.format(e,
                            new StringBuilder("Error on setting restore flag for source ").append(source).append("("), ")"),
                    (byte) 2,
                    muid);
        }
    }

    /**
     * Replaces the whole file with the given values, opened with mode 0 (private, overwrite). Any
     * failure is silently ignored, and without a property reader the call does nothing.
     */
    @Override
    public void saveProperties(final String fileName, final Hashtable values) throws IOException {
        final PropertyLoader loader = ((AppContext) this.platform).propertyReader;
        if (loader != null) {
            try {
                final Properties properties = new Properties();
                properties.putAll(values);
                final BufferedOutputStream stream = new BufferedOutputStream(loader.context.openFileOutput(fileName, 0));
                try {
                    properties.store(stream, "");
                    stream.flush();
                }
                finally {
                    stream.close();
                }
            }
            catch (final Exception e) {
                // ignored
            }
        }
    }

    /**
     * Builds the generator config from the options string and size, gets a generator from a lazily
     * created shared factory, draws at the display's density and compresses the bitmap as PNG.
     * Every failure path returns an empty array instead of throwing, so scripts detect failure by
     * a zero length.
     */
    @Override
    public byte[] createBarcode(final String message, final String type, final String format, final double width,
                                final double height, final String options) {
        final ContextHolder holder = ((AppContext) this.platform).tracker;
        final String[] args = new BarcodeOptions(options, width, height, type, message).args;
        final BarcodeConfig config = new BarcodeConfig(type, args);
        ConfigurableBarcodeGenerator generator;
        try {
            // The factory is created on first use and then shared by all later calls through its
            // static field.
            if (BarcodeFactory.instance == null) {
                BarcodeFactory.instance = new BarcodeFactory();
            }
            generator = BarcodeFactory.instance.createGenerator(config);
        }
        catch (final BarcodeConfigException e) {
            e.printStackTrace();
            return new byte[0];
        }
        catch (final BarcodeException e) {
            e.printStackTrace();
            return new byte[0];
        }
        final AbstractBarcodeBean bean = generator.getBean();
        final int densityDpi = holder.application.getResources().getDisplayMetrics().densityDpi;
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            final RotatedPageCanvas canvas = new RotatedPageCanvas(stream, format, densityDpi, false, 0, holder.application);
            bean.generateBarcode(canvas, message);
            canvas.bitmap.compress(Bitmap.CompressFormat.PNG, 80, canvas.output);
            try {
                canvas.output.flush();
                canvas.output.close();
            }
            catch (final IOException e) {
                // ignored
            }
        }
        catch (final Throwable t) {
            t.printStackTrace();
            try {
                stream.close();
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
            return new byte[0];
        }
        try {
            stream.close();
        }
        catch (final IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return stream.toByteArray();
    }

    /**
     * Stores the restore source on the service manager; an empty path raises an AppException.
     */
    @Override
    public void setRestoreSource(final String source) {
        try {
            if (StringUtils2.isEmpty(source)) {
                throw new Exception("The provided source is not a valid file path.");
            }
            this.settings.sessionName = source;
        }
        catch (final Exception e) {
            final Integer muid = new Integer(this.context.muid);
            throw new AppException((short) 434,
                    MessageFormatter.format(e,
                            new StringBuilder("Error on setting restore flag for source ").append(source).append("("), ")"),
                    (byte) 2,
                    muid);
        }
    }

    /**
     * Read-modify-write: the whole file is loaded, the one key is replaced and the file is written
     * back in full. Errors are ignored, and without a property reader the call does nothing.
     */
    @Override
    public void setProperty(final String fileName, final String key, final String value) throws IOException {
        final PropertyLoader loader = ((AppContext) this.platform).propertyReader;
        if (loader != null) {
            try {
                final Properties properties = loader.loadProperties(fileName);
                properties.put(key, value);
                final BufferedOutputStream stream = new BufferedOutputStream(loader.context.openFileOutput(fileName, 0));
                try {
                    properties.store(stream, "");
                    stream.flush();
                }
                finally {
                    stream.close();
                }
            }
            catch (final Exception e) {
                // ignored
            }
        }
    }

    /**
     * Type 0 is the fixed platform name, 1 the OS release and 2 the build display string. 3 and 6
     * come from the device info service, 4 is the build serial and 5 the default language. Types 7
     * and 8 read the telephony device id and the secure Android id; any exception there, such as a
     * missing permission, yields null. Type 9 and unknown types return null.
     */
    @Override
    public String getDeviceInfo(final byte type) {
        String value = null;
        switch (type) {
            case 0:
                return "Android";
            case 1:
                return Build.VERSION.RELEASE;
            case 2:
                return Build.DISPLAY;
            case 3:
                return ((DeviceInfo) ((AppContext) this.settings.spiFactory).libraryInfo).getDeviceName();
            case 4:
                return Build.SERIAL;
            case 5:
                return Locale.getDefault().getLanguage();
            case 6:
                return ((DeviceInfo) ((AppContext) this.settings.spiFactory).libraryInfo).getOperatorName();
            case 7: {
                final DeviceInfo info = (DeviceInfo) ((AppContext) this.settings.spiFactory).libraryInfo;
                try {
                    value = ((TelephonyManager) info.context.getSystemService("phone")).getDeviceId();
                }
                catch (final Exception e) {
                    // not available
                }
                return value;
            }
            case 8: {
                final DeviceInfo info = (DeviceInfo) ((AppContext) this.settings.spiFactory).libraryInfo;
                try {
                    value = Settings.Secure.getString(info.context.getContentResolver(), "android_id");
                }
                catch (final Exception e) {
                    // not available
                }
                return value;
            }
            case 9:
                return null;
            default:
                return null;
        }
    }

    /**
     * The encoding falls back as in readTextAll: argument, then session default, then device
     * default. Empty text writes nothing. An unsupported encoding is reported and the text is
     * written with the device default instead.
     */
    @Override
    public void writeText(final short connectionId, final String inputData, final String encoding) {
        this.checkWritable(connectionId);

        if (!StringUtils2.isEmpty(inputData)) {
            String encodingToUse = encoding;
            // Lets see if an encoding was passed in to this function
            if (encodingToUse == null) {
                encodingToUse = this.sessionState.encodingName;
            }

            final NotificationHelper cl = ((AppContext) this.platform).dataStore;
            if (cl != null) {
                try {
                    try {
                        if (encodingToUse == null) {
                            final byte[] bytesToWrite = inputData.getBytes();
                            ((ConnectionManager) cl).writeBinary(connectionId, bytesToWrite);
                        }
                        else {
                            final byte[] bytesToWrite = inputData.getBytes(encodingToUse);
                            ((ConnectionManager) cl).writeBinary(connectionId, bytesToWrite);
                        }
                    }
                    // Encoding is not supported by client so report it and write with the device default.
                    catch (final UnsupportedEncodingException e) {
                        this.reportError(
                                "The specified encoding: " + encodingToUse
                                        + " is not supported on your device. The write call was executed using the device's default encoding instead",
                                e);
                        final byte[] bytesToWrite = inputData.getBytes();
                        ((ConnectionManager) cl).writeBinary(connectionId, bytesToWrite);
                    }
                }
                catch (final Exception e) {
                    throw new AppException((short) 383,
                            (int) connectionId + "/" + inputData, e,
                            (byte) 2
                    );
                }
            }
        }
    }

    /**
     * Looks up the Short id in the current scope only. An existing CacheEntry is returned as is.
     * Any other value, including null for an unknown id, is wrapped in a new CacheEntry and stored
     * back, so later calls return the same object.
     */
    @Override
    public CacheEntry getVariable(final short id) {
        final Short key = new Short(id);
        final Hashtable scope = this.currentScope();
        final Object value = scope.get(key);
        if (value != null && value instanceof CacheEntry) {
            return (CacheEntry) value;
        }
        final CacheEntry variable = new CacheEntry(value, (byte) 0, id);
        scope.put(key, variable);
        return variable;
    }

    /**
     * Reports at severity 2 with the script's muid. The encoding fallbacks use it so that a
     * failure there does not abort the operation.
     */
    @Override
    public void reportError(final String message, final Exception e) {
        final Integer muid = new Integer(this.context.muid);
        this.errorHandler.reportException(new AppException((short) 380, message, e, (byte) 2, muid));
    }

    @Override
    public long getSystemId() {
        return this.sessionState.syncId;
    }

    /**
     * With no pushed scope, the context's cache table is the base scope. Otherwise only the top
     * table is visible, and lookups do not fall through to lower scopes.
     */
    public final Hashtable currentScope() {
        if (this.hashtableStack.isEmpty()) {
            return this.context.cache;
        }
        return (Hashtable) this.hashtableStack.peek();
    }

    /**
     * Converts the image to RGB, then packs one bit per pixel row by row, with each row padded to
     * whole bytes. Example: width 10 and height 3 give rows of 2 bytes and 6 bytes in total. The
     * thresholding is done by PcxEncoder.thresholdRow with a fixed argument of 4 and the invert
     * flag.
     */
    @Override
    public byte[] toBitEncoded(final byte[] imageData, final boolean invert) {
        try {
            final byte[] pixels = ((ImageConverter) ((AppContext) this.platform).imageConverter).toRgbBytes(imageData);
            final int[] dimensions = ((ImageConverter) ((AppContext) this.platform).imageConverter).getImageSize(imageData);
            final int width = dimensions[0];
            final int height = dimensions[1];
            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            final byte[] row = new byte[(width + 7) / 8];
            for (int y = 0; y < height; y++) {
                PcxEncoder.thresholdRow(y, pixels, row, width, (byte) 4, invert);
                stream.write(row);
            }
            stream.flush();
            return stream.toByteArray();
        }
        catch (final Exception e) {
            throw new AppException((short) 417,
                    new StringBuilder("Error transforming image to BitEncoded byte array - ").append(e).toString(), e);
        }
    }

    /**
     * Throws an AppException naming the stored URL when the handle's entry is read-only. The entry
     * must exist in the table.
     */
    public final void checkWritable(final short connectionId) {
        final EntryRecord entry = this.connectionTable.getEntry(connectionId);
        if (entry.readOnly) {
            final Integer muid = new Integer(this.context.muid);
            throw new AppException((short) 383, "" + connectionId,
                    new Exception(new StringBuilder("It is not allowed to write to the given url: ")
                            .append(entry.dataIdentifier).toString()), (byte) 2, muid);
        }
    }

    /**
     * Converts the image to RGB pixels and encodes them as PCX at the image's own size; failures
     * are wrapped in an AppException.
     */
    @Override
    public byte[] toPcx(final byte[] imageData) {
        try {
            final byte[] pixels = ((ImageConverter) ((AppContext) this.platform).imageConverter).toRgbBytes(imageData);
            final int[] dimensions = ((ImageConverter) ((AppContext) this.platform).imageConverter).getImageSize(imageData);
            return PcxEncoder.encode(pixels, dimensions[0], dimensions[1]);
        }
        catch (final Exception e) {
            throw new AppException((short) 417,
                    new StringBuilder("Error transforming image to PCX - ").append(e).toString(), e);
        }
    }

    /**
     * Resolves the connection URL of the file and exec protocols to a local path.
     *
     * @param protocol      the protocol of the URL.
     * @param connectionUrl the requested URL.
     * @return the resolved URL.
     * @throws Exception if the URL cannot be resolved.
     */
    public final String resolveUrl(final short protocol, final String connectionUrl) throws Exception {
        // Protocol 8 (file) and 9 (exec) are the codes from getProtocolId; every other URL is
        // returned unchanged. Exec URLs get their variables resolved from the custom option map. A
        // file URL loses its "file:" prefix. Below the settings root it is only normalised;
        // otherwise it is resolved against the external storage root and the custom options.
        if (protocol != 8) {
            if (protocol != 9) {
                return connectionUrl;
            }
            return StringUtils2.resolveVariables(this.settings.syncHelper.getCustomOptionMap(), connectionUrl);
        }
        final String result = StringUtils2.replaceText(connectionUrl, "file:", "");
        final String separator = File.separator;
        if (StringUtils2.matchesHost(connectionUrl, this.settings.dataAccess.getSettingsStore().getValue())) {
            return PathResolver.normalizePath(result, separator);
        }
        return PathResolver.resolvePath(result, ExternalStorage.getExternalRoot(),
                this.settings.syncHelper.getCustomOptionMap(), separator);
    }

    /**
     * Crops both signatures to their drawn area, scales them to fit maxHeight and then
     * targetWidth, and composes them bottom-aligned into one RGB image. The first goes at the left
     * margin and the second against the right margin. At least one image must contain drawn
     * pixels. The format names png, gif, jpg, pcx and svg map to 0 through 4 for renderToBytes,
     * and any other name fails.
     */
    @Override
    public byte[] mergeSignatures(final byte[] firstImage, final byte[] secondImage, final int targetWidth,
                                  final int maxHeight, final String targetFormat) {
        try {
            if (targetWidth <= 0) {
                throw new Exception("TargetWidth must be > 0.");
            }
            if (maxHeight <= 0) {
                throw new Exception("MaxHeight must be > 0.");
            }
            if (StringUtils2.isEmptyBytes(firstImage) && StringUtils2.isEmptyBytes(secondImage)) {
                throw new Exception("Both provided signature images are empty or null.");
            }
            int format;
            if (!StringUtils2.isEmpty(targetFormat)) {
                if (targetFormat.equalsIgnoreCase("png")) {
                    format = 0;
                }
                else if (targetFormat.equalsIgnoreCase("gif")) {
                    format = 1;
                }
                else if (targetFormat.equalsIgnoreCase("jpg")) {
                    format = 2;
                }
                else if (targetFormat.equalsIgnoreCase("pcx")) {
                    format = 3;
                }
                else if (targetFormat.equalsIgnoreCase("svg")) {
                    format = 4;
                }
                else {
                    format = -1;
                }
            }
            else {
                format = -1;
            }
            if (format == -1) {
                throw new Exception("The provided target format (" + targetFormat + ") is not valid.");
            }

            // Crop both signatures to their drawn area.
            Cropper first = null;
            boolean firstValid = false;
            if (!StringUtils2.isEmptyBytes(firstImage)) {
                final ImageSize size = ImageHeaders.parse(firstImage);
                if (size != null) {
                    final byte[] pixels = ((ImageConverter) ((AppContext) this.platform).imageConverter).toRgbBytes(firstImage);
                    first = new Cropper(size, pixels);
                    first.crop();
                    // A crop with left > right or top > bottom means no drawn pixels were found,
                    // so that image is treated as missing.
                    firstValid = first.left <= first.right && first.top <= first.bottom;
                }
            }
            Cropper second = null;
            boolean secondValid = false;
            if (!StringUtils2.isEmptyBytes(secondImage)) {
                final ImageSize size = ImageHeaders.parse(secondImage);
                if (size != null) {
                    final byte[] pixels = ((ImageConverter) ((AppContext) this.platform).imageConverter).toRgbBytes(secondImage);
                    second = new Cropper(size, pixels);
                    second.crop();
                    secondValid = second.left <= second.right && second.top <= second.bottom;
                }
            }
            if (!firstValid && !secondValid) {
                throw new Exception("None of the provided signature images contains a valid signature.");
            }
            double secondHeight = 0.0;
            double firstWidth;
            double firstHeight;
            if (firstValid) {
                firstWidth = first.width;
                firstHeight = first.height;
            }
            else {
                firstWidth = 0.0;
                firstHeight = 0.0;
            }
            double secondWidth;
            if (secondValid) {
                secondWidth = second.width;
                secondHeight = second.height;
            }
            else {
                secondWidth = 0.0;
            }

            // Fit both signatures into the maximum height.
            final double maxHeightValue = maxHeight;
            boolean scaleFirst = false;
            // Height scaling keeps the aspect ratio: a 300x150 crop with maxHeight 100 becomes
            // 200x100.
            if (firstHeight > maxHeightValue) {
                final double factor = maxHeightValue / firstHeight;
                firstWidth *= factor;
                firstHeight *= factor;
                scaleFirst = true;
            }
            boolean scaleSecond = false;
            if (secondHeight > maxHeightValue) {
                final double factor = maxHeightValue / secondHeight;
                secondWidth *= factor;
                secondHeight *= factor;
                scaleSecond = true;
            }

            // Fit both signatures into the target width, keeping a margin on each side.
            final double widthValue = targetWidth;
            // The margin is 5% of the target width, truncated. The available width removes twice
            // the margin on each side, and with only one signature it shrinks to 70%. Example:
            // targetWidth 400 gives margin 20 and 320 available, or 224 with one signature.
            final int margin = (int) (widthValue * 0.05);
            final double doubleMargin = margin * 2;
            final double availableWidth = (widthValue - doubleMargin * 2.0) * (firstValid && secondValid ? 1.0 : 0.7);
            final double combinedWidth = firstWidth + secondWidth;
            // When the combined width is too large, each image is scaled to its share of the
            // available width. Example: widths 200 and 200 with 320 available become 160 each, and
            // their heights shrink by the same factor of 0.8.
            if (combinedWidth > availableWidth) {
                final double firstShare = firstWidth / combinedWidth;
                final double secondShare = 1.0 - firstShare;
                if (firstValid) {
                    final double factor = firstShare * availableWidth / firstWidth;
                    firstWidth *= factor;
                    firstHeight *= factor;
                    scaleFirst = true;
                }
                if (secondValid) {
                    final double factor = availableWidth * secondShare / secondWidth;
                    secondWidth *= factor;
                    secondHeight *= factor;
                    scaleSecond = true;
                }
            }
            // Truncating to int can produce zero; below, that is rejected only for an image that
            // was actually scaled.
            final int firstW = (int) firstWidth;
            final int firstH = (int) firstHeight;
            final int secondW = (int) secondWidth;
            final int secondH = (int) secondHeight;

            byte[] firstPixels;
            if (firstValid) {
                if (scaleFirst) {
                    if (firstW <= 0 || firstH <= 0) {
                        throw new Exception("Cannot scale signatures as targetWidth, targetHeight values are too small for further processing.");
                    }
                    firstPixels = ((ImageConverter) ((AppContext) this.platform).imageConverter).renderScaled(first.pixels,
                            first.width, first.height, firstW, firstH);
                }
                else {
                    firstPixels = first.pixels;
                }
            }
            else {
                firstPixels = null;
            }
            byte[] secondPixels;
            if (secondValid) {
                if (scaleSecond) {
                    if (secondW <= 0 || secondH <= 0) {
                        throw new Exception("Cannot scale signatures as targetWidth, targetHeight values are too small for further processing.");
                    }
                    secondPixels = ((ImageConverter) ((AppContext) this.platform).imageConverter).renderScaled(second.pixels,
                            second.width, second.height, secondW, secondH);
                }
                else {
                    secondPixels = second.pixels;
                }
            }
            else {
                secondPixels = null;
            }

            // Compose the RGB image: first signature left, second right, both bottom aligned.
            final int height = firstH > secondH ? firstH : secondH;
            final byte[] output = new byte[targetWidth * height * 3];
            final int firstOffset = height - firstH;
            final int secondOffset = height - secondH;
            final byte[] white = {-1, -1, -1};
            int secondIndex = 0;
            int outIndex = 0;
            int firstIndex = 0;
            // Output pixels are visited in rows. Pixels inside the first image's box take the next
            // RGB triple of firstPixels, and pixels inside the second image's right-aligned box
            // take the next triple of secondPixels. Everything else, both margins included, is
            // white. The source indexes advance only on copies, so each source is consumed in its
            // own row-major order.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < targetWidth; x++) {
                    if (x >= margin && x < targetWidth - margin) {
                        if (x < firstW + margin && y <= firstH + firstOffset && y >= firstOffset) {
                            if (firstPixels != null) {
                                System.arraycopy(firstPixels, firstIndex, output, outIndex, 3);
                                firstIndex += 3;
                            }
                        }
                        else if (x < targetWidth - secondW - margin || y > secondH + secondOffset || y < secondOffset) {
                            System.arraycopy(white, 0, output, outIndex, 3);
                        }
                        else if (secondPixels != null) {
                            System.arraycopy(secondPixels, secondIndex, output, outIndex, 3);
                            secondIndex += 3;
                        }
                    }
                    else {
                        System.arraycopy(white, 0, output, outIndex, 3);
                    }
                    outIndex += 3;
                }
            }
            return ((ImageConverter) ((AppContext) this.platform).imageConverter).renderToBytes(output, targetWidth, height,
                    (byte) format);
        }
        catch (final Exception e) {
            throw new AppException((short) 420,
                    new StringBuilder("Failure in imageMergeSignatures(): ").append(e).toString(),
                    e);
        }
    }

    /** The type of the document that isDocumentMatching prices. */
    @Override
    public String readTrailer() {
        final ScriptContext registry = this.procedureRegistry;
        // Returns null until isDocumentMatching has set a document on an existing registry.
        return registry == null || registry.table == null ? null : registry.table.name;
    }

    @Override
    public void release() {
        // Closes the data access context when one is present; a null context is ignored.
        final MELDataAccessManager dataAccess = this.context;
        if (dataAccess != null) {
            dataAccess.close();
        }
    }

    @Override
    public byte[] resizeImage(final byte[] imageData, final int width, final int height, final boolean keepRatio) {
        try {
            // Scales to the requested size, keeping the aspect ratio when keepRatio is set;
            // failures are wrapped in an AppException.
            return ((ImageConverter) ((AppContext) this.platform).imageConverter).fitImage(imageData, width, height, keepRatio);
        }
        catch (final Exception e) {
            throw new AppException((short) 421,
                    new StringBuilder("Error resizing image - ").append(e).toString(), e);
        }
    }

    public short getProtocolId(final String connectionUrl) throws AppException {
        final String tmp = connectionUrl.toLowerCase();
        if (tmp.startsWith("https:")) {
            return 1;
        }
        else if (tmp.startsWith("http:")) {
            return 0;
        }
        else if (tmp.startsWith("btspp:")) {
            return 2;
        }
        else if (tmp.startsWith("socket:")) {
            return 3;
        }
        else if (tmp.startsWith("datagram:")) {
            return 4;
        }
        else if (tmp.startsWith("gps:")) {
            return 5;
        }
        else if (tmp.startsWith("comm:")) {
            return 6;
        }
        else if (tmp.startsWith("nokiacomm:")) {
            return 7;
        }
        else if (tmp.startsWith("file:")) {
            return 8;
        }
        else if (tmp.startsWith("exec:")) {
            return 9;
        }
        else if (tmp.startsWith("lib:")) {
            return 10;
        }
        else if (tmp.startsWith("crash")) {
            return 12;
        }
        else if (tmp.startsWith("mmf:")) {
            return 11;
        }
        else if (tmp.startsWith("event:")) {
            return 13;
        }
        else {
            throw new AppException((short) 384,
                    "The provided protocol for URL: " + connectionUrl + (" is not supported by any Quillway Client"),
                    (byte) 2,
                    new Integer(this.context.muid));
        }
    }

    @Override
    public Integer sendTable(final short id, final Hashtable table) {
        throw null;
    }

    /**
     * Matching ignores case, and unknown names give -1. connect() allows only "file" (2) on
     * read-only URLs, and log() opens its file with 5, the "append" mode.
     */
    public final short getOpenModeId(final String permissions) {
        if ("get".equalsIgnoreCase(permissions)) {
            return 0;
        }
        else if ("post".equalsIgnoreCase(permissions)) {
            return 1;
        }
        else if ("file".equalsIgnoreCase(permissions)) {
            return 2;
        }
        else if ("dir".equalsIgnoreCase(permissions)) {
            return 3;
        }
        else if ("append".equalsIgnoreCase(permissions)) {
            return 5;
        }
        else if ("delete".equalsIgnoreCase(permissions)) {
            return 4;
        }
        else if ("name".equalsIgnoreCase(permissions)) {
            return 6;
        }
        else if ("location".equalsIgnoreCase(permissions)) {
            return 7;
        }
        return -1;
    }

    @Override
    public boolean isConnectionOpen(final short connectionId) {
        // Only checks whether the handle is in the connection table; the stream itself is not
        // inspected.
        return ((Hashtable) this.connectionTable.resource).containsKey(new Short(connectionId));
    }

    /**
     * Empty parameters always pass, and protocol 9 accepts any parameters. Protocols 0, 1, 2, 3
     * and 6 check every key, ignoring case, against their allowed list. Any other protocol with
     * parameters is refused. The message names the protocol as SOCKET by default, including for
     * protocol 6.
     */
    public final void validateConnectParams(final short protocol, final Hashtable params) throws RuntimeException {
        if (!params.isEmpty()) {
            String protocolName = "SOCKET";
            String[] allowed;
            if (protocol == 0) {
                protocolName = "HTTP";
                allowed = NotificationHelper.httpParams;
            }
            else if (protocol == 1) {
                protocolName = "HTTPS";
                allowed = NotificationHelper.httpParams;
            }
            else if (protocol == 2) {
                allowed = NotificationHelper.btsppParams;
                protocolName = "BTSPP";
            }
            else if (protocol == 3) {
                allowed = NotificationHelper.socketParams;
            }
            else if (protocol == 6) {
                allowed = NotificationHelper.commParams;
            }
            else if (protocol == 9) {
                return;
            }
            else {
                throw new RuntimeException("The specified protocol does not support connection startup parameters");
            }
            final Enumeration keys = params.keys();
            while (keys.hasMoreElements()) {
                final String key = (String) keys.nextElement();
                boolean valid = false;
                for (int i = 0; i < allowed.length; i++) {
                    if (key.equalsIgnoreCase(allowed[i])) {
                        valid = true;
                        break;
                    }
                }
                if (!valid) {
                    throw new RuntimeException(new StringBuilder("Parameter \"").append(key).append("\" is not valid for the protocol ").append(protocolName).toString());
                }
            }
        }
    }

    /**
     * Resolves the name as a file URL. A failure to resolve or to build the accessor becomes an
     * AppException, while a failure of the filesystem query itself returns false. Without a
     * connection manager it also returns false.
     */
    @Override
    public boolean isDirectory(final String fileName) {
        FileAccessor conn;
        try {
            // The protocol is always file.
            final String resolvedUrl = this.resolveUrl((short) 8, fileName);
            final NotificationHelper connectionManager = ((AppContext) this.platform).dataStore;
            if (connectionManager == null) {
                return false;
            }
            try {
                conn = new FileAccessor(resolvedUrl);
            }
            catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }
        catch (final Exception e) {
            final Integer muid = new Integer(this.context.muid);
            throw new AppException((short) 432, fileName, e, (byte) 2, muid);
        }
        boolean result = false;
        try {
            result = new File(conn.path).isDirectory();
        }
        catch (final Exception e) {
            // Do not report the exception and just return false
        }
        return result;
    }

    /**
     * Tests that a connection is to HTTP or HTTPS protocol.
     *
     * @param connectionID the connections ID.
     * @return <code>true</code> if the connection is HTTP/HTTPS,
     * <code>false</code> otherwise.
     */
    public final boolean isHttpConnection(final short connectionID) {
        // An unknown handle yields false. Otherwise the decision rests on the prefix of the URL
        // stored for the handle at connect time.
        final EntryRecord entry = this.connectionTable.getEntry(connectionID);
        if (entry == null) {
            return false;
        }

        final short prot = this.getProtocolId(entry.dataIdentifier);
        return prot == 0 || prot == 1;
    }

    @Override
    public String getAccountKey() {
        return this.settings.syncHelper.getSyncUserParam();
    }

    /**
     * Returns false only when the variable has a non-zero revision and no "$" marker entry exists.
     * A zero revision, a marker, or a missing store on the true path all count as deleted.
     * Example: revision 5 without "$name" gives false; revision 0 gives true. The name is
     * lowercased first, and a missing store gives false.
     */
    @Override
    public boolean isVariableDeleted(final long poolId, final String name) {
        final MELDataAccessManager dataAccess = this.context;
        final String key = name.toLowerCase();
        final RemoteService store = dataAccess.provider.getStoreOptions();
        boolean result = false;
        if (store != null) {
            try {
                // "$" entries mark deleted variables.
                if (store.getRevision(poolId, key) != 0L && store.getName(poolId, "$" + key) == null) {
                    return result;
                }
                result = true;
            }
            catch (final Exception e) {
                throw new AppException((short) 327, poolId + "/" + key, e, (byte) 2, new Integer(dataAccess.muid));
            }
        }
        return result;
    }

    @Override
    public String getPlatformType() {
        // The same platform code appears in the unsupported-function messages elsewhere in this
        // class.
        return "11";
    }

    /**
     * True only when the session's callback host equals this script's namespace and time remains,
     * matching what scheduleCallback stored.
     */
    @Override
    public boolean isCallbackScheduled() {
        final MELDataAccessManager dataAccess = this.context;
        return dataAccess.session.matchesHost(dataAccess.namespace)
                && dataAccess.session.timeRemaining() > 0L;
    }

    @Override
    public String getBuildVersion() {
        // Reads the "Version" property, using a built-in string when it is absent; connect() puts
        // this value into the user agent.
        return ((PropertiesStore) this.settings.propProxyDelegate).getProperty("Version", "2.6.128 20240109-0129 2.6");
    }

    /**
     * Without a network monitor the call reports the function as unsupported and still returns
     * true, so scripts proceed as if the network were available.
     */
    @Override
    public boolean isNetworkConnected() {
        final NetworkInfo2 mon = ((AppContext) this.platform).networkMonitor;
        if (mon != null) {
            return ((NetworkMonitor) mon).isConnected();
        }
        this.getPlatformType();
        this.errorHandler.reportException(
                new AppException((short) 380,
                        "The MEL function isNetworkConnected is not supported by platform 11", null,
                        (byte) 2));
        return true;
    }

    /**
     * Resolves the URL as connect() does and asks the connection manager to discover devices with
     * the session's connection properties. Failures become an AppException carrying the URL.
     */
    @Override
    public Hashtable getConnectionInfo(final String connectionUrl) {
        try {
            final NotificationHelper cl = ((AppContext) this.platform).dataStore;
            if (cl != null) {
                final short protocolId = this.getProtocolId(connectionUrl);
                final String resolvedUrl = this.resolveUrl(protocolId, connectionUrl);
                final Hashtable properties = this.sessionState.connectionProperties;
                return ((ConnectionManager) cl).discoverDevices(protocolId, resolvedUrl, properties);
            }
            return null;
        }
        catch (final Exception e) {
            final Integer muid = new Integer(this.context.muid);
            throw new AppException((short) 386, connectionUrl, e, (byte) 2, muid);
        }
    }

    /**
     * A CacheEntry value replaces whatever the current scope holds; it is only given an id and
     * marked resolved when the key already existed. A plain value for an existing key is linked
     * into the stored entry, so other references to that entry see the change. A plain value for a
     * new key gets a fresh, resolved entry.
     */
    @Override
    public void setVariable(final short id, final Object value) {
        final Short key = new Short(id);
        final Hashtable scope = this.currentScope();
        if (value != null && value instanceof CacheEntry) {
            if (scope.containsKey(key)) {
                final CacheEntry variable = (CacheEntry) value;
                variable.assignId();
                variable.resolved = true;
            }
            scope.put(key, value);
        }
        else if (scope.containsKey(key)) {
            final CacheEntry variable = (CacheEntry) scope.get(key);
            try {
                variable.linkValue(value, this, true);
            }
            catch (final Exception e) {
                throw new RuntimeException(e);
            }
        }
        else {
            final CacheEntry variable = new CacheEntry(value, (byte) 0, id);
            variable.assignId();
            variable.resolved = true;
            scope.put(key, variable);
        }
    }

    @Override
    public int getNumberOfBytesAvailableToReadOnConnection(final short connectionId) {
        // Returns -1 when there is no connection manager; errors from the manager become an
        // AppException.
        try {
            final NotificationHelper cl = ((AppContext) this.platform).dataStore;
            if (cl != null) {
                return ((ConnectionManager) cl).availableBytes(connectionId);
            }
            return -1;
        }
        catch (final Exception e) {
            throw new AppException((short) 387,
                    e.getMessage(), e,
                    (byte) 2,
                    new Integer(this.context.muid));
        }
    }

    @Override
    public Byte getSessionStatus() {
        // The state is narrowed to a byte before boxing.
        return new Byte((byte) this.settings.state);
    }

    /**
     * Stores the path on the service manager; an empty path raises an AppException.
     */
    @Override
    public void setSecondaryBackupDestination(final String path) {
        try {
            if (StringUtils2.isEmpty(path)) {
                throw new Exception("The provided destination is not a valid file path.");
            }

            this.settings.region = path;
        }
        catch (final Exception e) {
            final Integer muid = new Integer(this.context.muid);
            throw new AppException((short) 433,
                    "Error on setting backup flag for destination (" + path + ")", e,
                    (byte) 2,
                    muid);
        }
    }

    @Override
    public ActionResolver getEncryptionKey() {
        return this.encryptionKey;
    }

    /**
     * Keeps only the names that start with prefix and maps each name to itself. Returns null when
     * there is no DAO, and an empty table when nothing matches.
     */
    @Override
    public final Hashtable listContainers(final String prefix) {
        final MELDataAccessManager dataAccess = this.context;
        try {
            final DataContainerDao dao = dataAccess.getDataTable();
            Hashtable result;
            if (dao == null) {
                result = null;
            }
            else {
                final String[] keys = dao.listContainers(prefix);
                final int length = keys.length;
                result = new Hashtable<>();
                for (int i = 0; i < length; i++) {
                    final String key = keys[i];
                    if (keys[i].indexOf(prefix) == 0) {
                        result.put(key, key);
                    }
                }
            }
            return result;
        }
        catch (final Exception e) {
            throw new AppException((short) 313, prefix, e, (byte) 3, new Integer(dataAccess.muid));
        }
    }

    /**
     * Stores the path on the service manager; an empty path raises an AppException.
     */
    @Override
    public void setBackupDestination(final String path) {
        try {
            if (StringUtils2.isEmpty(path)) {
                throw new Exception("The provided destination is not a valid file path.");
            }

            this.settings.userId = path;
        }
        catch (final Exception e) {
            final Integer muid = new Integer(this.context.muid);
            throw new AppException((short) 433,
                    MessageFormatter.format(e,
                            new StringBuilder("Error on setting backup flag for destination ").append(path).append("("), ")"),
                    (byte) 2,
                    muid);
        }
    }

    /**
     * Walks the records from last to first. It skips null entries, names starting with "$"
     * (deletion markers) and, unless includeEmpty is set, records whose timeout is zero or less.
     * Each remaining name maps to itself. Returns null when there is no store.
     */
    @Override
    public Hashtable listVariables(final long poolId, final boolean includeEmpty) {
        final MELDataAccessManager dataAccess = this.context;
        final RemoteService store = dataAccess.provider.getStoreOptions();
        Hashtable result;
        if (store == null) {
            result = null;
        }
        else {
            try {
                result = new Hashtable<>();
                final TimedKey[] records = store.listEntries(poolId);
                if (records != null) {
                    int index = records.length;
                    while (--index >= 0) {
                        final TimedKey record = records[index];
                        if (record == null) {
                            continue; // a folder among the files
                        }
                        final String name = record.key;
                        if (name.startsWith("$") || !includeEmpty && record.timeout <= 0L) {
                            continue;
                        }
                        result.put(name, name);
                    }
                }
            }
            catch (final Exception e) {
                throw new AppException((short) 329, "" + poolId, e, (byte) 2, new Integer(dataAccess.muid));
            }
        }
        return result;
    }

    @Override
    public Hashtable createTable() {
        throw null;
    }

    @Override
    public Object getCustomProperty(final short id, final String name) {
        try {
            // Failures are reported and null is returned, so a null result can also mean a failed
            // lookup.
            return this.resourceStore.getCustomProperty(id, name);
        }
        catch (final Exception e) {
            final int muid = this.context.muid;
            this.errorHandler.reportException(new AppException((short) 423,
                    "Exception occured upon getting custom property: " + id, e, (byte) 2,
                    new Integer(muid)));
            return null;
        }
    }

    @Override
    public Hashtable queryMasterdata(final long poolId, final String group, final String description,
                                     final String filter1, final String filter2, final String filter3,
                                     final int filter4, final int filter5, final int filter6, final int sortBy,
                                     final int sortOrder, final int offset, final int limit) {
        // Same as queryMasterdataExtended with all six range bounds set to zero.
        return this.context.query(poolId, group, description, filter1, filter2, filter3, filter4, filter5,
                filter6, sortBy, sortOrder, offset, limit, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public void setCustomProperty(final short id, final String name, final Object value) {
        try {
            // Failures are reported, not thrown; the script continues without knowing whether the
            // value was stored.
            this.resourceStore.setCustomProperty(id, name, value);
        }
        catch (final Exception e) {
            final int muid = this.context.muid;
            this.errorHandler.reportException(new AppException((short) 414,
                    "Exception occured upon setting custom property: " + id, e, (byte) 2,
                    new Integer(muid)));
        }
    }

    @Override
    public String getEncodingName() {
        return this.sessionState.encodingName;
    }

    @Override
    public Hashtable queryMasterdataExtended(final long poolId, final String group, final String description,
                                             final String filter1, final String filter2, final String filter3,
                                             final int filter4, final int filter5, final int filter6,
                                             final int sortBy, final int sortOrder, final int offset,
                                             final int limit, final int from4, final int to4, final int from5,
                                             final int to5, final int from6, final int to6) {
        return this.context.query(poolId, group, description, filter1, filter2, filter3, filter4, filter5,
                filter6, sortBy, sortOrder, offset, limit, from4, to4, from5, to5, from6, to6);
    }

    @Override
    public String getProfileName() {
        return null; // the client keeps no named profiles
    }

    @Override
    public void log(final String message, final Byte logLevel, final Byte logDestination) {
        // The timestamp is taken before validation so the line carries the time of the call.
        // Invalid level or destination values are reported and nothing is logged.
        final long time = this.clock.currentTime();
        if (logLevel != null && !CustomizationManager.isValidLogLevel(logLevel)) {
            final String text = new StringBuilder("log() failed since the logLevel=")
                    .append(logLevel.byteValue()).append(" is not a valid value.").toString();
            this.errorHandler.reportException(new AppException((short) 491, text, null, (byte) 2));
            return;
        }
        if (logDestination != null && !CustomizationManager.isValidLogDestination(logDestination)) {
            final String text = new StringBuilder("log() failed since the logDestination=")
                    .append(logDestination.byteValue()).append(" is not a valid value.").toString();
            this.errorHandler.reportException(new AppException((short) 491, text, null, (byte) 2));
            return;
        }
        byte level;
        // A missing level defaults to 3. A message is written only when neither its level nor the
        // configured level is 0 and its level does not exceed the configured one. Example: with
        // configured level 3, level 2 is written and level 4 is dropped.
        if (logLevel != null) {
            level = logLevel;
        }
        else {
            level = 3;
        }
        final AppSettings appSettings = this.sessionState;
        final byte configuredLevel = appSettings.logLevel;
        if (level != 0 && configuredLevel != 0 && level <= configuredLevel) {
            byte destination;
            // A missing destination falls back to the session default. The destination must then
            // appear in LogFileManager.logMarker, otherwise the call is reported as unsupported.
            if (logDestination != null) {
                destination = logDestination;
            }
            else {
                destination = appSettings.logDestination;
            }
            final SecureStore logStore = ((AppContext) this.settings.spiFactory).prefs;
            if (logStore == null) {
                this.errorHandler.reportException(new AppException((short) 491,
                        "log() is not supported on platform type=11", null, (byte) 2));
                return;
            }
            final byte[] supported = LogFileManager.logMarker;
            boolean isSupported = false;
            for (int i = 0; i < supported.length; i++) {
                if (destination == supported[i]) {
                    isSupported = true;
                    break;
                }
            }
            if (!isSupported) {
                final StringBuilder builder = new StringBuilder("log() is not supported for logDestination=").append(destination).append(" on platform type=");
                final String text = builder.append(11).toString();
                this.errorHandler.reportException(new AppException((short) 491, text, null, (byte) 2));
                return;
            }
            try {
                final StringBuffer buffer = new StringBuffer();
                final TimeZone zone = TimeZone.getDefault();
                final GregorianCalendar calendar = new GregorianCalendar(zone);
                calendar.setTimeInMillis(time);
                buffer.append(LogFileManager.timestampFormat.format(calendar.getTime()));
                buffer.append(" [");
                buffer.append(StringUtils2.logLevelNames[level]);
                buffer.append("]");
                buffer.append("\t");
                buffer.append(message);
                String fileDate;
                // Only destination 1 (file) gets a trailing newline and the file size check.
                if (destination != 1) {
                    fileDate = null;
                }
                else {
                    buffer.append("\n");
                    // The limit is configured in megabytes: a setting of 5 gives 5242880 bytes.
                    final long maxSize = this.sessionState.maxLogFileSizeMb * 1024L * 1024L;
                    final TimeZone fileZone = TimeZone.getDefault();
                    final GregorianCalendar fileCalendar = new GregorianCalendar(fileZone);
                    fileCalendar.setTimeInMillis(System.currentTimeMillis());
                    fileDate = LogFileManager.dailyFileFormat.format(fileCalendar.getTime());
                    try {
                        final File file = ((LogFileManager) logStore).getLogFile(fileDate, false);
                        long length;
                        if (file != null) {
                            length = file.length();
                        }
                        else {
                            length = 0L;
                        }
                        // Exceeding the limit is reported, but the exception is caught right here,
                        // so the line is still appended below.
                        if (length > maxSize) {
                            throw new Exception("The current log file size of " + length
                                    + " bytes exceeds the predefined log file size limit of " + maxSize + "bytes.");
                        }
                    }
                    catch (final Exception e) {
                        this.errorHandler.reportException(new AppException((short) 491,
                                "log() failed (" + e.getMessage() + ")", null, (byte) 2));
                    }
                }
                final String line = buffer.toString();
                final LogFileManager manager = (LogFileManager) logStore;
                // Destination 0 goes to the Android log. Destination 1 is appended to the day's
                // file through an accessor opened with mode 5. Any other supported destination
                // writes nothing.
                if (destination != 0) {
                    if (destination != 1) {
                        return;
                    }
                    final File file = manager.getLogFile(fileDate, true);
                    if (file != null) {
                        final FileAccessor accessor = new FileAccessor(file.getAbsolutePath(), (short) 5);
                        accessor.openOutputStream().write(line.getBytes(Charset.defaultCharset()));
                        accessor.close();
                    }
                    return;
                }
                Log.i("QUILLWAY", line);
            }
            catch (final Exception e) {
                final String text = MessageFormatter.format(e, new StringBuilder("log() failed ("), ")");
                this.errorHandler.reportException(new AppException((short) 491, text, null, (byte) 2));
            }
        }
    }

    @Override
    public long getCombinedId() {
        final AppSettings appSettings = this.sessionState;
        // Joins two 32-bit halves into one long. Example: idHigh 1 and idLow 5 give 4294967301.
        return (long) appSettings.idHigh << 32 | appSettings.idLow;
    }

    @Override
    public void sendEvent(final int id, final byte type, final String name, final String[] values,
                          final Hashtable table) {
    }

    /**
     * The name is lowercased before the lookup. Returns null when there is no store; read failures
     * carry "poolId/name" in the AppException.
     */
    @Override
    public Object getVariableValue(final long poolId, final String name) {
        final MELDataAccessManager dataAccess = this.context;
        final String key = name.toLowerCase();
        final RemoteService store = dataAccess.provider.getStoreOptions();
        String value;
        if (store == null) {
            value = null;
        }
        else {
            try {
                value = store.getName(poolId, key);
            }
            catch (final Exception e) {
                throw new AppException((short) 328, poolId + "/" + key, e, (byte) 2, new Integer(dataAccess.muid));
            }
        }
        return value;
    }

    @Override
    public void cancelEvent(final int id) {
    }

    /**
     * Index -1 fills the first of the three slots that is null or empty, and throws when all three
     * are taken. Any other index overwrites that slot directly.
     */
    @Override
    public void setEncryptionPassword(final String password, final short index) {
        if (index == -1) {
            // Use the first free password slot.
            boolean set = false;
            for (int i = 0; i < 3; i++) {
                final ServiceManager manager = this.settings;
                final byte[] current = manager.keys[i];
                if (current == null || current.length == 0) {
                    manager.setKey(i, password);
                    set = true;
                    break;
                }
            }
            if (!set) {
                throw new RuntimeException("All encryption passwords have been already set. Your MEL call of setEncryptionPassword() was ignored");
            }
            return;
        }
        this.settings.setKey(index, password);
    }

    /**
     * Hashes the password the same way stored keys are held and returns the first slot from 0 to 2
     * whose bytes match, or -1 when none does.
     */
    @Override
    public short getEncryptionPasswordIndex(final String password) {
        final byte[] hash = this.settings.hashToKey(password);
        for (short i = 0; i < 3; i++) {
            if (StringUtils2.bytesEqual(this.settings.keys[i], hash)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setEventData(final int id, final Object data) {
    }

    @Override
    public void clearGlobalVariables() {
        // Clears the global variable store itself, unlike resetGlobalVariables, which only drops
        // the cache.
        this.context.getGlobalVariables().clearStore();
    }

    /**
     * Adds every handle subscribed to the key to the registry through addAllKeys; an unknown key
     * does nothing.
     */
    @Override
    public void fireKeyEvent(final String key) {
        final KeyRegistry registry = this.subscriptions;
        final Hashtable handles = (Hashtable) registry.entries.get(key);
        if (handles != null) {
            registry.addAllKeys(handles);
        }
    }

    @Override
    public void sendMessage(final String name, final Hashtable table) {
    }

    /**
     * With commit set, cached changes are committed before the cache is cleared. Without it they
     * are dropped from the cache uncommitted.
     */
    @Override
    public void resetGlobalVariables(final boolean commit) {
        final VariableDataAccess scope = this.context.getGlobalVariables();
        if (commit) {
            scope.commit();
        }
        scope.clearCache();
    }

    /**
     * Returns the tracker's last known location, or an empty table when there is no location
     * provider.
     */
    @Override
    public Hashtable getLocation() {
        final ResultSettings platform = this.platform;
        if (((AppContext) platform).locationProvider != null) {
            return ((GpsTracker) ((AppContext) platform).locationProvider).getLastLocation();
        }
        return new Hashtable<>();
    }

    @Override
    public short connect(final String connectionUrl, final String permissions,
                         final Hashtable fileOptParams) {
        /* Look for a free connection slot */
        final DatabaseManager cs = this.connectionTable;
        // Takes the lowest handle below refCount that is not in the table. Example: with handles 0
        // and 1 in use, the new connection gets 2. When every slot is taken, the limit is reported
        // and -1 is returned.
        short handle = 0;
        while (true) {
            if (handle >= cs.refCount) {
                handle = -1;
                break;
            }
            if (!cs.contains(handle)) {
                break;
            }
            handle++;
        }
        if (handle < 0) {
            this.errorHandler.reportException(
                    new AppException((short) 381,
                            "Connection limit reached for your platform, please close or wipe other connection before opening an new one. "
                                    + connectionUrl + "/" + permissions + "/4",
                            (byte) 2,
                            new Integer(this.context.muid)));
            return -1;
        }

        final NotificationHelper cl = ((AppContext) this.platform).dataStore;
        if (cl != null) {
            try {
                // An empty URL returns -1 without any report.
                if (StringUtils2.isEmpty(connectionUrl)) {
                    return -1;
                }
                final short protocolID = this.getProtocolId(connectionUrl);

                // The protocol must also be in the connection manager's supported list; an
                // unsupported one is reported and -1 is returned.
                final short[] protocols = ConnectionManager.supportedProtocols;
                boolean supported = false;
                for (int i = 0; i < protocols.length; i++) {
                    if (protocols[i] == protocolID) {
                        supported = true;
                        break;
                    }
                }
                if (!supported) {
                    this.errorHandler.reportException(
                            new AppException((short) 388,
                                    "The supplied protocol for the connect call to " + connectionUrl
                                            + " uses an unsupported protocol by this client: ",
                                    (byte) 2,
                                    new Integer(this.context.muid)));
                    return -1;
                }

                // URL protocol is valid so check fileOptParams if provided.
                if (fileOptParams != null) {
                    // Validation runs before the timeout keys are removed, so connectTimeout and
                    // readTimeout pass only if the HTTP parameter list accepts them. A rejection
                    // reports all the supplied keys, for example "[timeout,foo]".
                    try {
                        this.validateConnectParams(protocolID, fileOptParams);
                    }
                    catch (final RuntimeException rte) {
                        final StringBuilder builder = new StringBuilder()
                                .append("The supplied params for the connect type contain invalid parameters: ");
                        final Enumeration keys = fileOptParams.keys();
                        String keyList;
                        if (keys == null) {
                            keyList = null;
                        }
                        else {
                            final StringBuffer buffer = new StringBuffer("[");
                            boolean first = true;
                            while (keys.hasMoreElements()) {
                                final String key = keys.nextElement().toString();
                                if (!first) {
                                    buffer.append(',');
                                }
                                buffer.append(key);
                                first = false;
                            }
                            keyList = buffer.append("]").toString();
                        }
                        this.errorHandler.reportException(
                                new AppException((short) 388,
                                        builder.append(keyList).toString(),
                                        rte,
                                        (byte) 2,
                                        new Integer(this.context.muid)));
                        return -1;
                    }
                }

                // Determine the connect/read timeouts to use (if protocol is http).
                // Default connectTimeout = 15 secs.
                int connectTimeout = 15000;
                // Default readTimeout = 90 secs.
                int readTimeout = 90000;
                // Only HTTP(S) reads the timeout overrides. A String is parsed, with the default
                // kept on a parse failure; a Long is narrowed to int; other types are ignored.
                // Both keys are removed from fileOptParams so they are not passed on to
                // openConnection. Example: "30000" sets a 30-second connect timeout.
                if (fileOptParams != null
                        && (protocolID == 0 || protocolID == 1)) {
                    Object value = fileOptParams.remove("connectTimeout");
                    if (value != null) {
                        if (value instanceof String) {
                            try {
                                connectTimeout = Integer.valueOf(((String) value)).intValue();
                            }
                            catch (final Exception nfe) {
                                // keep default value
                            }
                        }
                        else if (value instanceof Long) {
                            connectTimeout = ((Long) value).intValue();
                        }
                    }
                    value = fileOptParams.remove("readTimeout");
                    if (value != null) {
                        if (value instanceof String) {
                            try {
                                readTimeout = Integer.valueOf(((String) value)).intValue();
                            }
                            catch (final Exception nfe) {
                                // keep default value
                            }
                        }
                        else if (value instanceof Long) {
                            readTimeout = ((Long) value).intValue();
                        }
                    }
                }

                // Files below the settings root path may only be read.
                boolean readOnly;
                // File URLs below the settings root may only be read.
                if (protocolID == 8
                        && StringUtils2.matchesHost(connectionUrl, this.settings.dataAccess.getSettingsStore().getValue())) {
                    readOnly = true;
                }
                else {
                    readOnly = false;
                }

                // A read-only URL must be opened with the "file" mode; "post" on such a URL, for
                // instance, throws and the connection is not opened.
                if (readOnly && this.getOpenModeId(permissions) != 2) {
                    throw new Exception("For the given url: " + connectionUrl + " only read-only access is allowed.");
                }

                this.getOpenModeId(permissions);

                // Determine the limit for the number of bytes to be read over this connection.
                int maxConnectionSize;
                // Sets the read limit stored in the entry and checked by readBinary: 5242880 bytes
                // for protocols 0 to 8, 2097152 bytes for 11, and no practical limit otherwise.
                switch (protocolID) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        maxConnectionSize = 5242880;
                        break;
                    case 11:
                        maxConnectionSize = 2097152;
                        break;
                    default:
                        maxConnectionSize = Integer.MAX_VALUE;
                        break;
                }

                // The resolved URL, not the raw one, is what gets opened and stored in the entry.
                final String deviceId = this.resolveUrl(protocolID, connectionUrl);
                // The user agent joins the session's system id and the build version, for example
                // "<systemId>/<version>".
                final String userAgent = this.sessionState.systemId + "/" + this.getBuildVersion();
                final short openMode = this.getOpenModeId(permissions);
                final AppSettings appSettings = this.sessionState;
                final ConnectionInfo connectionInfo = appSettings.connectionInfo;
                final Hashtable properties = appSettings.connectionProperties;
                ((ConnectionManager) cl).openConnection(protocolID, openMode, deviceId, handle,
                        connectionInfo,
                        fileOptParams,
                        properties,
                        maxConnectionSize,
                        userAgent,
                        connectTimeout,
                        readTimeout);
                final DatabaseManager table = this.connectionTable;
                // The entry is registered only after openConnection succeeds, so a failed open
                // leaves the handle free.
                final EntryRecord entry = new EntryRecord(deviceId,
                        maxConnectionSize, readOnly);
                final Short key = new Short(handle);
                if (((Hashtable) table.resource).containsKey(key)) {
                    throw new RuntimeException("This connection key has already been set!");
                }
                ((Hashtable) table.resource).put(key, entry);
                return handle;
            }
            catch (final Exception e) {
                // Any failure during opening is reported rather than thrown, and the method falls
                // through to return -1.
                this.errorHandler.reportException(
                        new AppException((short) 382,
                                "" + connectionUrl + "/" + permissions,
                                e, (byte) 2,
                                new Integer(this.context.muid)));
            }
        }
        return -1;
    }

    @Override
    public void scheduleTable(final Hashtable table, final long time) {
    }

    @Override
    public void updatePassword(final String password) {
        // Always overwrites slot 0; the other two key slots are left untouched.
        this.settings.setKey(0, password);
    }

    @Override
    public CacheEntry getGlobalVariable(final String name) {
        return this.context.getGlobalVariables().getVariable(name);
    }

    @Override
    public void stopEvents() {
    }

    /**
     * Returns true only when tracking was not already running, tracking started, the GPS provider
     * is enabled and the tracker reports tracking. If tracking is already running, the call starts
     * nothing and returns false.
     */
    @Override
    public boolean startLocationTracking(final long interval, final int accuracy, final long timeout) {
        final ResultSettings platform = this.platform;
        final GpsProvider provider = ((AppContext) platform).locationProvider;
        boolean started = false;
        if (provider != null) {
            final GpsTracker tracker = (GpsTracker) ((AppContext) platform).locationProvider;
            if (!tracker.tracking) {
                tracker.startTracking(interval, accuracy, timeout);
                if (tracker.locationManager.isProviderEnabled("gps")) {
                    started = tracker.tracking;
                }
            }
        }
        return started;
    }

    @Override
    public void clearLocalVariables() {
        this.context.getLocalVariables().clearStore();
    }

    @Override
    public CacheEntry getNamedVariable(final String name, final String scopeName) {
        // Named scopes are addressed as "#" plus the scope name, so scope "order" uses the
        // namespace "#order"; setNamedVariable uses the same scheme.
        return this.context.getNamespaceVariables("#" + scopeName).getVariable(name);
    }

    @Override
    public void startEvents() {
    }

    @Override
    public void setGlobalVariable(final String name, final Object value) {
        this.context.getGlobalVariables().setVariable(name, value);
    }

    @Override
    public Hashtable requestLocation() {
        // Asks the tracker to refresh before returning its last location; with no provider it
        // returns an empty table.
        final GpsProvider provider = ((AppContext) this.platform).locationProvider;
        if (provider != null) {
            final GpsTracker tracker = (GpsTracker) provider;
            tracker.updateLocation();
            return tracker.getLastLocation();
        }
        return new Hashtable<>();
    }

    @Override
    public void resetLocalVariables(final boolean commit) {
        // With commit set, cached local changes are committed before the cache is cleared; without
        // it they are dropped uncommitted.
        final VariableDataAccess scope = this.context.getLocalVariables();
        if (commit) {
            scope.commit();
        }
        scope.clearCache();
    }

    /**
     * Returns null when there is no connection manager or the slot does not hold an
     * HttpConnection. A non-HTTP handle, or a failure reading the error body, becomes an
     * AppException.
     */
    @Override
    public String getHttpErrorStream(final short connectionId) {
        try {
            final NotificationHelper cl = ((AppContext) this.platform).dataStore;
            if (cl != null) {
                if (!this.isHttpConnection(connectionId)) {
                    throw new Exception(
                            "getHttpErrorStream() is only supported for connections bound to protocol HTTP or HTTPS.");
                }
                final StreamHandle c = ((ConnectionManager) cl).connections[connectionId];
                return c instanceof HttpConnection ? ((HttpConnection) c).readErrorBody() : null;
            }
            return null;
        }
        catch (final Exception e) {
            throw new AppException((short) 496,
                    KeyFormatter.format("getHttpErrorStream() for connectionID=", connectionId, " failed."), e,
                    (byte) 2,
                    new Integer(this.context.muid));
        }
    }

    @Override
    public void scheduleTask(final String name, final long time) {
    }

    @Override
    public void setNamedVariable(final String name, final Object value, final String scopeName) {
        this.context.getNamespaceVariables("#" + scopeName).setVariable(name, value);
    }

    /**
     * Clears the base scope held by the context and only the top pushed scope. Lower pushed scopes
     * keep their values.
     */
    @Override
    public void clearVariables() {
        this.context.cache.clear();
        final Stack stack = this.hashtableStack;
        if (stack != null && !stack.isEmpty()) {
            final Object top = this.hashtableStack.peek();
            if (top != null) {
                ((Hashtable) top).clear();
            }
        }
    }

    /**
     * Returns -1 when there is no connection manager, when the slot holds no HttpConnection, or
     * when reading the code fails. A handle that is not HTTP(S) is also reported as a non-critical
     * error.
     */
    @Override
    public short getHttpResponseCode(final short connectionId) {
        final NotificationHelper cl = ((AppContext) this.platform).dataStore;
        short code = -1;
        if (cl != null) {
            if (this.isHttpConnection(connectionId)) {
                final StreamHandle c = ((ConnectionManager) cl).connections[connectionId];
                if (c instanceof HttpConnection) {
                    final HttpConnection http = (HttpConnection) c;
                    try {
                        code = (short) http.connection.getResponseCode();
                    }
                    catch (final Exception e) {
                        // the code stays -1
                    }
                }
                return code;
            }
            /* Otherwise we simply return -1 and report a non critical error. */
            this.errorHandler.reportException(
                    new AppException((short) 494,
                            KeyFormatter.format("getHttpReponseCode() for connectionID=", connectionId,
                                    " not supported (only HTTP/HTTPS connections support this function)"),
                            null,
                            (byte) 2,
                            new Integer(this.context.muid)));
        }
        return -1;
    }

    @Override
    public void popScope() {
        // Removes the scope pushed last. Its variables are discarded and getVariable sees the
        // previous scope again.
        this.hashtableStack.pop();
    }

    @Override
    public void flushEvents() {
    }

    @Override
    public String getVersion() {
        return "2.6.128";
    }
}
