/*
 * Holds the client's option values in public fields that start at built-in defaults, and mirrors
 * the persisted ones to the record store under fixed integer keys. The constructor takes the
 * record store, translator and font assets from the ServiceManager and fetches the platform option
 * ids. It then runs loadSyncOptions, applyLanguage and refreshLabels in that order, so stored
 * values replace the defaults before the language and labels are resolved. Setters update a field
 * and the store together. Custom option values come from the local table first and the platform
 * SettingsStore second. Several getters return a field whose name differs from the getter's, so
 * read the body before relying on the name.
 */
package app.manager;

import android.content.Context;

import app.core.AppContext;
import app.core.AssetLoader;
import app.core.SettingsStore;
import app.core.Translator;
import app.dispatch.Dispatcher;
import app.files3.ExternalStorage;
import app.io.ConnectionInfo;
import app.store.AbstractRecordStore;
import app.style.Point2;
import app.table.Descriptor;

import java.util.Hashtable;

/**
 * The client's settings: the options that the user sets (kept in the record store under the keys
 * below), the ids of the sync account, the custom (platform) option values, and the labels, styles
 * and visibility flags of the screens, which the server's customization may change.
 */
public class AppSettings {

    /**
     * Writes option values to the record store.
     */
    public static class Store {
        /**
         * The record store that every put method writes through to; the constructor passes it
         * recordStore, so a put here is seen by the next read through recordStore.
         */
        public final AbstractRecordStore records;

        public Store(AbstractRecordStore records) {
            this.records = records;
        }

        public void putBoolean(int key, boolean value) {
            this.records.setBoolean(key, value);
        }

        public void putInt(int key, int value) {
            this.records.setInt(key, value);
        }

        public void putLong(int key, long value) {
            this.records.setLong(key, value);
        }

        public void putString(int key, String value) {
            this.records.setString(key, value);
        }

        /**
         * Byte arrays go through setRecord, the call family that loadSyncOptions reads back with
         * getRecord (key 29 for clientData).
         */
        public void putBytes(int key, byte[] value) {
            this.records.setRecord(key, value);
        }
    }

    // Record store keys of the values kept here; 6 to 382 are those that the options screen writes.
    // The sync keeps its pending ids in 11 and its acks in 14 (SyncManager), the data access its
    // packet index in 3: the values here keep out of those.
    public static final int KEY_DEVICE_ID = 1;
    /**
     * refreshLabels writes this key with a millisecond timestamp each time it runs, not with any
     * label text.
     */
    public static final int KEY_LABELS = 2;
    /**
     * Together with KEY_SECRET, written by setSyncIds and read back by loadSyncOptions with 0 as
     * the default.
     */
    public static final int KEY_USER_ID = 9;
    public static final int KEY_SECRET = 10;
    /**
     * The keys are not declared in numeric order; only the numbers reach the store, so a new key
     * must differ from every value here and from those named in the comment above.
     */
    public static final int KEY_LANGUAGE = 4;
    public static final int KEY_PUSH = 12;
    public static final int KEY_MAIN_MENU_STYLE = 13;
    public static final int KEY_CATEGORY_STYLE = 21;
    /**
     * Holds the whole customValues Hashtable, which setCustomValueInternal rewrites in full on
     * each change.
     */
    public static final int KEY_CUSTOM_VALUES = 5;
    public static final int KEY_LOG_PATH = 22;
    public static final int KEY_PUSH_ADDRESS = 23;
    /**
     * Stored as a Hashtable with address, port, name, url and invalid entries; setProxySettings
     * writes it and loadSyncOptions rebuilds a ConnectionInfo from it.
     */
    public static final int KEY_PROXY = 24;
    public static final int KEY_LOG_LEVEL = 25;
    public static final int KEY_LOG_DESTINATION = 26;
    public static final int KEY_SYNC_START = 27;
    /**
     * Only read in this class, by loadSyncOptions; no method here writes it.
     */
    public static final int KEY_LAST_SYNC = 30;

    /**
     * The source of the record store, translator and SPI factory; the custom option methods reach
     * the platform settings through it on every call instead of keeping a reference.
     */
    public final ServiceManager manager;
    public final Dispatcher dispatcher;
    public final Store store;
    /**
     * The manager's dataAccess; most setters write to it directly, while store wraps this same
     * object.
     */
    public final AbstractRecordStore recordStore;
    /**
     * Taken from manager.platform; applyLanguage does nothing while it is null.
     */
    public final Translator resources;
    public final AssetLoader fontAssets;

    // sync account
    public long userId = 0L;
    public long secret = 0L;
    /**
     * Assigned nowhere in this class beyond its initial 0; getSyncId returns it.
     */
    public int syncId = 0;
    public int defaultLanguageIndex = 0;
    public String logPath = null;
    public String systemId = "Android";
    public long syncStartTime = 0L;
    public long lastSyncTime = 0L;
    public long syncTimestamp = 0L;
    public int idHigh = 0;
    public int idLow = 0;

    // options of the options screen
    public long syncTimeout = 0L;
    public boolean pushEnabled = false;
    public boolean ringtoneEnabled = true;
    public long minSearchItems = 10L;
    public boolean sideNavigationShown = true;
    public boolean editable = true;
    public String encodingName = null;
    public String language = null;
    public boolean syncSilent = false;
    public boolean syncSilentShowResult = false;
    /**
     * Loaded from key 71; getColorBarCacheId and getSyncBatchSize also return this value.
     */
    public int signatureStrokeWidth = 3;
    public int syncQosUploadRate = 0;
    public int syncQosDownloadRate = 0;
    public byte syncQosUploadRegression = 0;
    public byte syncQosMinSignalLevel = 0;
    /**
     * Stored under key 212 and read as an int, then narrowed to short, so a stored value outside
     * the short range wraps.
     */
    public short fontSizeMultiplicator = 100;
    public boolean syncCounterEnabled = false;
    public boolean syncCounterShowSyncCycles = false;
    public boolean syncCounterDownloadsAccumulated = false;
    public boolean syncCounterUploadsAccumulated = false;
    public String fontName = null;
    public boolean showSyncResult = true;
    public boolean onlineSyncShowProgressAlways = false;
    public boolean onlineSyncShowResult = true;
    public int melLogFilesizeMax = 1;
    public boolean scrollbarPersists = false;
    public boolean staticSyncUrlEnabled = false;
    public boolean supportsStaticSyncUrl = false;
    /**
     * Copied from staticSyncUrlEnabled on each load; only loadSyncOptions sets it.
     */
    public boolean staticSyncUrl = false;
    public byte logLevel = 0;
    public byte logDestination = 0;
    /**
     * loadSyncOptions copies melLogFilesizeMax into this after reading key 344; nothing else here
     * changes it.
     */
    public int maxLogFileSizeMb = 1;
    /**
     * Persisted under KEY_MAIN_MENU_STYLE; getMainMenuStyle returns it only while
     * mainMenuToggleEnabled is false, and 0 otherwise.
     */
    public int mainMenuStyle = 1;
    /**
     * Not persisted and starts true, so getMainMenuStyle returns 0 until
     * setMainMenuStyleEnabled(false) is called.
     */
    public boolean mainMenuToggleEnabled = true;
    public int categoryStyle = 1;
    /**
     * Not persisted; isCategoryStyleDefault reports it, while getCategoryStyleValue returns
     * categoryStyle whatever it holds.
     */
    public boolean categoryToggleEnabled = true;
    // the proxy of the connections (the options screen sets it); none until one is set
    public ConnectionInfo proxySettings = new ConnectionInfo("", -1, "", "", false, false, false, false, false, false);
    /**
     * proxy and connectionInfo start as this same object, and both loadSyncOptions and
     * setProxySettings reassign all three together, so they stay one instance.
     */
    public ConnectionInfo proxy = this.proxySettings;
    public ConnectionInfo connectionInfo = this.proxySettings;
    /**
     * Nothing in this class puts entries here; getCustomValues returns this table, not
     * customValues.
     */
    public Hashtable connectionProperties = new Hashtable();
    public String fontNameSync = null;
    /**
     * An in-memory counter raised by incrementAutoCompleteTimeout; it is never persisted or reset
     * here.
     */
    public int autoCompleteTimeout = 0;
    /**
     * Replaced on each load with whatever getRecord returns for key 29, with no default kept.
     */
    public byte[] clientData = null;
    public boolean clientDataChanged = false;
    public long flags = 0L;

    // custom (platform) options
    public Hashtable customValues = new Hashtable();
    /**
     * Stays empty unless the platform SettingsStore exists at construction, in which case it holds
     * that store's getIds result.
     */
    public int[] customOptionIds = new int[0];

    // which options the options screen shows
    public boolean autosyncIntervalOptionVisible = true;
    public boolean pushOptionVisible = true;
    public boolean ringtoneEnabledOptionVisible = true;
    public boolean syncQosUploadRateVisible = false;
    public boolean syncQosDownloadRateVisible = false;
    public boolean syncQosUploadRateRegressionVisible = false;
    public boolean syncQosMinSignalLevelVisible = false;
    public boolean languageOptionVisible = true;
    public boolean encryptionPassword1Visible = false;
    public boolean encryptionPassword2Visible = false;
    public boolean encryptionPassword3Visible = false;
    public boolean encodingCodepageOptionVisible = false;
    public boolean softResetVisible = true;
    public boolean hardResetVisible = true;
    public boolean optimizeTsDbVisible = false;
    public boolean optimizeMdDbVisible = false;
    public boolean fontOptionVisible = true;
    public boolean minSearchItemsOptionVisible = true;
    public boolean synevelCountOptionVisible = true;
    public boolean showSideNavigationOptionVisible = true;
    public boolean mainMenuStyleOptionVisible = true;
    public boolean categoryStyleOptionVisible = true;
    public boolean signatureStrokeWidthVisible = true;
    public boolean fontSizeMultiplicatorVisible = true;
    public boolean showSyncResultDisplay = true;
    public boolean syncSilentOptionVisible = true;
    public boolean onlineSyncProgressAlwaysVisible = true;
    public boolean onlineSyncShowResultVisible = true;
    public boolean syncCounterOptionVisible = true;
    public boolean syncCounterSyncCyclesVisible = true;
    public boolean syncCounterVisible = true;
    public boolean syncCounterUploadsVisible = true;
    public boolean scrollbarPersistsVisible = true;
    public boolean melLogOutputLevelVisible = false;
    public boolean melLogDestinationVisible = false;
    public boolean melLogFilesizeMaxVisible = false;
    public boolean melLogWipeLogfiles = false;
    public boolean specialItemEnabled = false;

    // behaviour of the screens
    public boolean autoLoginEnabled = false;
    public boolean syncEnabled = true;
    public boolean alertOnSync = true;
    public boolean soundEnabled = true;
    public boolean showLastError = true;
    public boolean showStatistics = true;
    public boolean showTitle = true;
    public boolean showSubtitle = true;
    public boolean showErrorIcon = true;
    public boolean syncCounterSyncCyclesEnabled = false;
    public boolean defaultValueEnabled = true;
    public boolean barcodeAssumeGs1 = false;
    public boolean titleUppercase = false;
    public boolean subtitleUppercase = false;
    public boolean uppercaseLabels = false;
    public boolean titleTransform = false;
    public boolean subtitleTransform = false;
    public boolean labelTransform = false;
    public boolean titleVisible = true;
    public boolean subtitleVisible = true;
    public boolean antialiased = true;
    public boolean dithered = false;
    public boolean separated = true;
    public boolean wrapping = true;
    public boolean dialogPopupUppercase = false;
    public byte viewModeValue = 0;
    public byte secondaryMode = 0;
    public byte flagCode = 0;
    public byte gridMode = 0;
    public byte headerMode = 1;
    public byte footerMode = 1;
    public byte rowLayout = 0;
    public byte alignment = 0;
    public byte columnSizeType = 0;
    public byte mainMenuStyleVariable = 0;
    /**
     * Nothing in this class assigns it; getCurrentId returns it as it is, null included.
     */
    public Integer currentId = null;
    /**
     * refreshMinimize sets it back to null; nothing else here assigns it.
     */
    public Integer minimizedOption = null;

    // lines and sizes
    public byte headerSeparatorLinestyle = 1;
    public byte headerSeparatorLineweight = 1;
    public byte footerSeparatorLinestyle = 1;
    public byte footerSeparatorLineweight = 1;
    public byte headerDirectButtonsSize = 0;
    public byte footerDirectButtonsSize = 0;
    public int outlineWidth = 1;
    public byte mainScreenMarginTop = 0;
    public byte mainScreenMarginRightValue = 0;
    public byte mainScreenMarginBottomValue = 0;
    public byte mainScreenMarginLeftValue = 0;
    public byte mainScreenPaddingTopValue = 0;
    public byte mainScreenPaddingRightValue = 0;
    public byte mainScreenPaddingBottomValue = 0;
    public byte mainScreenPaddingLeftValue = 0;
    public byte mainScreenItemMarginTopValue = 0;
    public byte mainScreenItemMarginRightValue = 0;
    public byte mainScreenItemMarginBottomValue = 0;
    public byte mainScreenItemMarginLeftValue = 0;
    public byte mainScreenItemPaddingTopValue = 2;
    public byte mainScreenItemPaddingRightValue = 2;
    public byte mainScreenItemPaddingBottomValue = 2;
    public byte mainScreenItemPaddingLeftValue = 2;
    public byte answerMarginTop = 0;
    public byte answerMarginRight = 0;
    public byte answerMarginBottom = 0;
    public byte answerMarginLeft = 0;
    public byte answerPaddingTop = 1;
    public byte answerPaddingRight = 1;
    public byte answerPaddingBottom = 1;
    public byte answerPaddingLeft = 1;

    // the table screens: the styles of a column that gives none of its own, the rows that a
    // preloaded table shows at most, and the table's sorting and selection
    public byte defaultAlignX = 0;
    public byte defaultAlignY = 0;
    public byte defaultPadX = 1;
    public byte defaultPadY = 1;
    public byte defaultColumnOrder = 0;
    public byte defaultSecondaryOrder = 0;
    public byte defaultBottom = 0;
    public byte defaultCellColor = 0;
    public short maxPreloadedRows = 100;
    public boolean allowSorting = false;
    public boolean selectionEnabled = false;

    // the web screens: whether a loading dialog shows while a page loads (the local and remote
    // views follow the synced flag)
    public boolean showHidden = true;
    public boolean syncedShowHidden = true;

    // text styles: font style and size codes, alignments
    public byte captionStyle = 1;
    public byte captionAlign = 0;
    public byte itemStyle = 0;
    public byte itemAlign = 0;
    public byte labelAlignment = 0;
    public byte subLabelAlignment = 0;
    public byte valueAlignment = 0;
    public byte valueInfoAlignment = 0;
    public byte labelVerticalAlignment = 0;
    public byte valueVerticalAlignment = 0;
    public byte dateFormat = 0;
    public byte labelFontSize = 2;
    public byte labelFontStyle = 0;
    public byte valueHintFontSize = 1;
    public byte valueHintFontStyle = 2;
    public byte okTextFontSize = 2;
    public byte okTextFontStyle = 1;
    public byte backTextFontSize = 2;
    public byte backTextFontStyle = 0;
    public byte conditionalFontSize = 2;
    public byte conditionalFontStyle = 0;
    public byte dialogPopupEditTextFontSizeValue = 2;
    public byte dialogPopupEditTextFontStyleValue = 0;
    public byte dialogPopupItemTextFontSizeValue = 2;
    public byte dialogPopupItemTextFontStyleValue = 0;
    public byte dialogPopupItemSecondaryFontSizeValue = 1;
    public byte dialogPopupItemSecondaryFontStyleValue = 0;
    public byte buttonFormat = 0;
    public byte titleFormat = 0;
    public Point2 titleStyle = new Point2((byte) 1, (byte) 3, 0xFF000000);
    public Point2 labelStyle = new Point2((byte) 0, (byte) 2, 0xFF000000);
    public Point2 titleTextStyle = new Point2((byte) 1, (byte) 3, 0xFF000000);
    public Point2 subtitleTextStyle = new Point2((byte) 0, (byte) 2, 0xFF555555);
    public Point2 valueTextStyle = new Point2((byte) 0, (byte) 2, 0xFF000000);
    public Point2 dialogPopupTitleStyle = new Point2((byte) 1, (byte) 3, 0xFF000000);
    public Point2 dialogPopupTextStyle = new Point2((byte) 0, (byte) 2, 0xFF000000);
    public Point2 dialogPopupEditTextStyle = new Point2((byte) 0, (byte) 2, 0xFF000000);
    public Point2 dialogPopupItemTextStyle = new Point2((byte) 0, (byte) 2, 0xFF000000);

    // labels, from the texts of the current language
    public String mainMenuTitle;
    public String titleFallback;
    public String footerText;
    public String footerTitle;
    public String footerFallback;
    public String commandOkText;
    public String commandCancelText;
    public String commandOkHint;
    public String commandBackHint;
    public String commandCancelLabel;
    public String commandCancelHardLabel;
    public String replyUploadsLabel;
    public String dataContainerUploadsLabel;
    public String messageUploadsLabel;
    public String masterDataUploadsLabel;
    public String masterDataDownloadsLabel;
    public String synevelDownloadsLabel;
    public String synevelUpdatesLabel;
    public String synevelDeletesLabel;
    public String downloadsTextValue;
    public String downloadsLabelValue;
    public String uploadsLabel;
    public String syncCounterSyncCycleLabel;

    /**
     * Order matters: the record store and translator must be assigned before loadSyncOptions and
     * applyLanguage use them, and the language must be loaded before applyLanguage reads it.
     */
    public AppSettings(ServiceManager manager, Dispatcher dispatcher) throws Exception {
        this.manager = manager;
        this.dispatcher = dispatcher;
        this.recordStore = manager.dataAccess;
        this.store = new Store(this.recordStore);
        this.resources = manager.platform;
        // Casts spiFactory to AppContext, so a factory of another type makes construction throw
        // ClassCastException.
        this.fontAssets = ((AppContext) manager.spiFactory).assetLoader;
        SettingsStore platformOptions = (SettingsStore) ((AppContext) manager.spiFactory).settings;
        // Without platform settings the option id list stays empty, and custom values can come
        // only from the stored table.
        if (platformOptions != null) {
            this.customOptionIds = platformOptions.getIds();
        }
        loadSyncOptions();
        // When a language is stored, applyLanguage switches the translator and already runs
        // refreshLabels. The call that follows takes the labels once more, and it is the only call
        // that takes them when no language is stored.
        applyLanguage(this.language);
        refreshLabels();
    }

    /**
     * Reads the stored option values, keeping the defaults for those never set.
     */
    public void loadSyncOptions() {
        // Almost every read passes the field's current value as its default, so a key that was
        // never written keeps the initializer's value, and a second call falls back to what the
        // first one loaded.
        AbstractRecordStore r = this.recordStore;
        // The sync ids default to 0 rather than to the current field, so a reload with those keys
        // absent sets them back to 0.
        this.userId = r.getLongOrDefault(KEY_USER_ID, 0L);
        this.secret = r.getLongOrDefault(KEY_SECRET, 0L);
        // The default is the current field, which starts null, so with nothing stored
        // applyLanguage later does nothing.
        this.language = r.getString(KEY_LANGUAGE, this.language);
        this.logPath = r.getString(KEY_LOG_PATH, null);
        this.fontNameSync = r.getString(KEY_PUSH_ADDRESS, null);
        this.syncStartTime = r.getLongOrDefault(KEY_SYNC_START, 0L);
        this.lastSyncTime = r.getLongOrDefault(KEY_LAST_SYNC, 0L);
        this.pushEnabled = r.getBoolean(KEY_PUSH, this.pushEnabled);
        this.mainMenuStyle = r.getIntOrDefault(KEY_MAIN_MENU_STYLE, this.mainMenuStyle);
        this.categoryStyle = r.getIntOrDefault(KEY_CATEGORY_STYLE, this.categoryStyle);
        // Stored as ints and narrowed to byte, so a stored 300 comes back as 44 (300 - 256).
        this.logLevel = (byte) r.getIntOrDefault(KEY_LOG_LEVEL, this.logLevel);
        this.logDestination = (byte) r.getIntOrDefault(KEY_LOG_DESTINATION, this.logDestination);
        this.syncTimeout = r.getLongOrDefault(6, this.syncTimeout);
        this.ringtoneEnabled = r.getBoolean(8, this.ringtoneEnabled);
        this.minSearchItems = r.getLongOrDefault(19, this.minSearchItems);
        this.encodingName = r.getString(20, this.encodingName);
        this.editable = r.getBoolean(28, this.editable);
        // Unlike its neighbours this read has no default: the field takes whatever getRecord gives
        // for key 29.
        this.clientData = r.getRecord(29);
        this.sideNavigationShown = r.getBoolean(31, this.sideNavigationShown);
        this.flags = r.getLongOrDefault(38, this.flags);
        this.syncSilent = r.getBoolean(67, this.syncSilent);
        this.syncSilentShowResult = r.getBoolean(68, this.syncSilentShowResult);
        this.signatureStrokeWidth = r.getIntOrDefault(71, this.signatureStrokeWidth);
        this.syncQosUploadRate = r.getIntOrDefault(73, this.syncQosUploadRate);
        this.syncQosDownloadRate = r.getIntOrDefault(75, this.syncQosDownloadRate);
        this.syncQosUploadRegression = (byte) r.getIntOrDefault(77, this.syncQosUploadRegression);
        this.syncQosMinSignalLevel = (byte) r.getIntOrDefault(180, this.syncQosMinSignalLevel);
        this.syncCounterEnabled = r.getBoolean(210, this.syncCounterEnabled);
        this.fontSizeMultiplicator = (short) r.getIntOrDefault(212, this.fontSizeMultiplicator);
        this.syncCounterShowSyncCycles = r.getBoolean(219, this.syncCounterShowSyncCycles);
        this.syncCounterDownloadsAccumulated = r.getBoolean(221, this.syncCounterDownloadsAccumulated);
        this.syncCounterUploadsAccumulated = r.getBoolean(223, this.syncCounterUploadsAccumulated);
        this.fontName = r.getString(268, this.fontName);
        this.showSyncResult = r.getBoolean(333, this.showSyncResult);
        this.onlineSyncShowProgressAlways = r.getBoolean(335, this.onlineSyncShowProgressAlways);
        this.onlineSyncShowResult = r.getBoolean(337, this.onlineSyncShowResult);
        this.melLogFilesizeMax = r.getIntOrDefault(344, this.melLogFilesizeMax);
        // maxLogFileSizeMb follows melLogFilesizeMax only at load time.
        this.maxLogFileSizeMb = this.melLogFilesizeMax;
        this.scrollbarPersists = r.getBoolean(363, this.scrollbarPersists);
        this.staticSyncUrlEnabled = r.getBoolean(382, this.staticSyncUrlEnabled);
        this.staticSyncUrl = this.staticSyncUrlEnabled;
        // Precondition: getHashtable must return a table, possibly empty, for KEY_PROXY. With no
        // address entry the current proxy stays in place.
        Hashtable storedProxy = r.getHashtable(KEY_PROXY);
        if (storedProxy.get("address") != null) {
            // Rebuilds the ConnectionInfo from the five entries that setProxySettings writes, and
            // the other five flags come back false. If port is missing alongside an address,
            // unboxing it throws NullPointerException; invalid counts as true only for
            // Boolean.TRUE.
            this.proxySettings = new ConnectionInfo((String) storedProxy.get("address"), ((Integer) storedProxy.get("port")).intValue(),
                    (String) storedProxy.get("name"), (String) storedProxy.get("url"), Boolean.TRUE.equals(storedProxy.get("invalid")),
                    false, false, false, false, false);
            this.proxy = this.proxySettings;
            this.connectionInfo = this.proxySettings;
        }
        // A null table here is tolerated and keeps the current customValues.
        Hashtable stored = r.getHashtable(KEY_CUSTOM_VALUES);
        if (stored != null) {
            this.customValues = stored;
        }
    }

    /**
     * Takes the labels from the texts of the current language, and marks them as taken.
     */
    public void refreshLabels() {
        // Several fields share one text key. For example, command-cancel fills commandCancelText,
        // commandCancelLabel and commandCancelHardLabel, so changing that text changes all three.
        Translator t = this.resources;
        this.mainMenuTitle = t.getText("main-title");
        this.titleFallback = t.getText("main-title");
        // The footer fields are reset on every refresh rather than translated; footerFallback
        // becomes the empty string.
        this.footerText = null;
        this.footerTitle = null;
        this.footerFallback = "";
        this.commandOkText = t.getText("command-ok");
        this.commandCancelText = t.getText("command-cancel");
        this.commandOkHint = t.getText("command-ok");
        this.commandBackHint = t.getText("command-back");
        this.commandCancelLabel = t.getText("command-cancel");
        this.commandCancelHardLabel = t.getText("command-cancel");
        this.replyUploadsLabel = t.getText("sync-counter-replies");
        this.dataContainerUploadsLabel = t.getText("sync-counter-datacontainers");
        this.messageUploadsLabel = t.getText("sync-counter-messages");
        this.masterDataUploadsLabel = t.getText("sync-counter-masterdata-acks");
        this.masterDataDownloadsLabel = t.getText("sync-counter-masterdata");
        this.synevelDownloadsLabel = t.getText("sync-counter-downloads");
        this.synevelUpdatesLabel = t.getText("sync-counter-updates");
        this.synevelDeletesLabel = t.getText("sync-counter-deletes");
        this.downloadsTextValue = t.getText("sync-counter-bytes");
        this.downloadsLabelValue = t.getText("sync-counter-downloads-total");
        this.uploadsLabel = t.getText("sync-counter-uploads-total");
        this.syncCounterSyncCycleLabel = t.getText("sync-counter-synccycles");
        // The value is System.currentTimeMillis, so KEY_LABELS changes on every refresh, including
        // the ones the constructor makes.
        this.recordStore.setLong(KEY_LABELS, System.currentTimeMillis());
    }

    /**
     * Sets the fields and the store together, so a later loadSyncOptions reads back the same pair.
     */
    public void setSyncIds(long userId, long secret) {
        this.userId = userId;
        this.secret = secret;
        this.recordStore.setLong(KEY_USER_ID, userId);
        this.recordStore.setLong(KEY_SECRET, secret);
    }

    /**
     * Stores the int widened to long under KEY_DEVICE_ID; no field keeps it, and nothing in this
     * class reads it back.
     */
    public void setDeviceId(int deviceId) {
        this.recordStore.setLong(KEY_DEVICE_ID, deviceId);
    }

    /**
     * The language is persisted before it is applied, so it stays stored even if the translator's
     * setLanguage throws. A null language is handed to the store but not applied.
     */
    public void setLanguage(String language) throws Exception {
        this.language = language;
        this.recordStore.setString(KEY_LANGUAGE, language);
        applyLanguage(language);
    }

    /**
     * Switches the texts to the language and takes the labels again.
     */
    public void applyLanguage(String language) throws Exception {
        // Both checks matter: a null language or a missing translator leaves the texts and labels
        // untouched.
        if (language != null && this.resources != null) {
            this.resources.setLanguage(language);
            refreshLabels();
        }
    }

    public String getLanguage() {
        return this.language;
    }

    public void setPushEnabled(boolean enabled) {
        this.pushEnabled = enabled;
        this.recordStore.setBoolean(KEY_PUSH, enabled);
    }

    public boolean isPushEnabled() {
        return this.pushEnabled;
    }

    /**
     * Only address, port, serviceName, url and invalid are persisted, so other state of the
     * ConnectionInfo is lost on reload. Hashtable rejects null values, so a null address,
     * serviceName or url throws NullPointerException after the three fields are already reassigned
     * but before anything is stored.
     */
    public void setProxySettings(ConnectionInfo info) {
        this.proxySettings = info;
        this.proxy = info;
        this.connectionInfo = info;
        Hashtable values = new Hashtable();
        values.put("address", info.address);
        values.put("port", Integer.valueOf(info.port));
        values.put("name", info.serviceName);
        values.put("url", info.url);
        values.put("invalid", Boolean.valueOf(info.invalid));
        this.recordStore.setHashtable(KEY_PROXY, values);
    }

    public ConnectionInfo getCommunicationSettings() {
        return this.proxySettings;
    }

    /**
     * The value goes to fontNameSync and KEY_PUSH_ADDRESS. getFontName returns the separate
     * fontName loaded from key 268.
     */
    public void setFontName(String pushAddress) {
        this.fontNameSync = pushAddress;
        this.recordStore.setString(KEY_PUSH_ADDRESS, pushAddress);
    }

    public String getFontNameSync() {
        return this.fontNameSync;
    }

    public String getFontName() {
        return this.fontName;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
        this.recordStore.setString(KEY_LOG_PATH, logPath);
    }

    public String getLogPath() {
        return this.logPath;
    }

    public long getUserIdSync() {
        return this.userId;
    }

    public long getSessionIdSync() {
        return this.secret;
    }

    public int getSyncId() {
        return this.syncId;
    }

    /**
     * Returns signatureStrokeWidth (key 71), the same value as getSyncBatchSize.
     */
    public int getColorBarCacheId() {
        return this.signatureStrokeWidth;
    }

    /**
     * The user id as the sync request's "u" parameter.
     */
    public String getSyncUserParam() {
        // The decimal text of the long: userId 42 gives "42", and 0 is returned as "0" when no ids
        // are stored.
        return String.valueOf(this.userId);
    }

    /**
     * The field and the store receive the same millisecond value.
     */
    public void updateSyncStartTime() {
        this.syncStartTime = System.currentTimeMillis();
        this.recordStore.setLong(KEY_SYNC_START, this.syncStartTime);
    }

    public void incrementAutoCompleteTimeout() {
        this.autoCompleteTimeout++;
    }

    public Integer getCurrentId() {
        return this.currentId;
    }

    public Integer getMinimizedOption() {
        return this.minimizedOption;
    }

    /**
     * Integer division truncates: 90000 gives Integer 1, and anything below 60000 gives 0.
     */
    public Object getAutosyncTimeout() {
        return Integer.valueOf((int) (this.syncTimeout / 60000L));
    }

    public long getSyncMinSearchItems() {
        return this.minSearchItems;
    }

    public long getMinSearchItems() {
        return this.minSearchItems;
    }

    public int getUploadRate() {
        return this.syncQosUploadRate;
    }

    public int getDownloadRate() {
        return this.syncQosDownloadRate;
    }

    /**
     * Returns the same byte as getSyncQosUploadRegression.
     */
    public byte getRateKind() {
        return this.syncQosUploadRegression;
    }

    public int getSyncQosUploadRate() {
        return this.syncQosUploadRate;
    }

    public int getSyncQosDownloadRate() {
        return this.syncQosDownloadRate;
    }

    public byte getSyncQosUploadRegression() {
        return this.syncQosUploadRegression;
    }

    public byte getSyncQosMinSignalLevel() {
        return this.syncQosMinSignalLevel;
    }

    public int getSyncBatchSize() {
        return this.signatureStrokeWidth;
    }

    public short getFontSizeMultiplicator() {
        return this.fontSizeMultiplicator;
    }

    public String getEncodingName() {
        return this.encodingName;
    }

    public byte getMelLogOutputLevel() {
        return this.logLevel;
    }

    public byte getMelLogDestination() {
        return this.logDestination;
    }

    public int getMelLogFilesizeMax() {
        return this.melLogFilesizeMax;
    }

    /**
     * The MEL log's output level, as the options screen sets it.
     */
    public void setDialogFontStyle(byte value) {
        // Written with setInt, so the byte is widened and reloads unchanged through the byte cast
        // in loadSyncOptions.
        this.logLevel = value;
        this.recordStore.setInt(KEY_LOG_LEVEL, value);
    }

    public boolean isRingtoneEnabled() {
        return this.ringtoneEnabled;
    }

    /**
     * Each boolean getter from here on returns a field loaded in loadSyncOptions, and several of
     * them read a field unrelated to their own name; check the body before relying on one.
     */
    public boolean isRadioEnabled() {
        return this.sideNavigationShown;
    }

    public boolean isSynevelCountEnabled() {
        return this.editable;
    }

    public boolean isSyncSilentEnabled() {
        return this.syncCounterEnabled;
    }

    public boolean isSyncEnabled() {
        return this.syncSilentShowResult;
    }

    public boolean isOnlineSyncShown() {
        return this.syncSilent;
    }

    public boolean isScrollbarPersisting() {
        return this.syncCounterShowSyncCycles;
    }

    public boolean isMelLogEnabled() {
        return this.syncCounterDownloadsAccumulated;
    }

    public boolean isCalendarTimelineEnabled() {
        return this.syncCounterUploadsAccumulated;
    }

    public boolean isCalendarYearViewEnabled() {
        return this.scrollbarPersists;
    }

    public boolean isSyncEnabledOption() {
        return this.showSyncResult;
    }

    public boolean isSyncCounterSyncCycles() {
        return this.onlineSyncShowProgressAlways;
    }

    public boolean isSyncOptionShown() {
        return this.onlineSyncShowResult;
    }

    public boolean isStaticSyncUrlEnabled() {
        return this.staticSyncUrlEnabled;
    }

    public boolean isLoginOptionVisible() {
        return this.languageOptionVisible;
    }

    public boolean isDialogPopupUppercase() {
        return this.dialogPopupUppercase;
    }

    public void refreshMinimize() {
        this.minimizedOption = null;
    }

    public int getMainMenuStyle() {
        // The toggle is on by default, and while it is on the stored style reads as 0; with the
        // toggle off, a stored style of 2 returns 2.
        return this.mainMenuToggleEnabled ? 0 : this.mainMenuStyle;
    }

    public void setMainMenuStyle(int style) {
        this.mainMenuStyle = style;
        this.recordStore.setInt(KEY_MAIN_MENU_STYLE, style);
    }

    public void setMainMenuStyleEnabled(boolean enabled) {
        // Not persisted, so a new AppSettings starts with the toggle on again.
        this.mainMenuToggleEnabled = enabled;
    }

    public boolean isCategoryStyleDefault() {
        return this.categoryToggleEnabled;
    }

    public int getCategoryStyleValue() {
        return this.categoryStyle;
    }

    public void setCategoryStyle(int style) {
        this.categoryStyle = style;
        this.recordStore.setInt(KEY_CATEGORY_STYLE, style);
    }

    public void setCategoryStyleEnabled(boolean enabled) {
        this.categoryToggleEnabled = enabled;
    }

    public String getRootTitle() {
        return this.mainMenuTitle;
    }

    /**
     * Entries of the main menu: 0 sync, 1 options, 2 exit, 3 info.
     */
    public boolean hasOption(int entry) {
        // Accepts exactly 0 through 3; any negative or larger entry gives false whatever the
        // settings hold.
        return entry >= 0 && entry <= 3;
    }

    // custom (platform) options

    public Object getOption(int optionId) {
        return getCustomValueAt(optionId);
    }

    /**
     * The value set for the option, else the platform's own value.
     */
    public Object getCustomValueAt(int optionId) {
        // Local values take precedence, and the platform is asked only when the id is absent;
        // because a Hashtable cannot hold null, a stored entry is never null.
        Object value = this.customValues.get(Integer.valueOf(optionId));
        // The settings object is looked up again on each call; with no platform settings an unset
        // option yields null.
        if (value == null && ((AppContext) this.manager.spiFactory).settings != null) {
            value = ((SettingsStore) ((AppContext) this.manager.spiFactory).settings).getValue(optionId);
        }
        return value;
    }

    public boolean isPlatformOptionVisible(int optionId) {
        SettingsStore platformOptions = (SettingsStore) ((AppContext) this.manager.spiFactory).settings;
        // False when the platform has no settings object, whatever the id.
        return platformOptions != null && platformOptions.isEnabled(optionId);
    }

    /**
     * Applies the value to the platform option and keeps it.
     */
    public void setCustomValueInternal(int optionId, Object value) throws Exception {
        SettingsStore platformOptions = (SettingsStore) ((AppContext) this.manager.spiFactory).settings;
        if (platformOptions != null) {
            // The platform applies the value first, so if applyOption throws, neither the table
            // nor the store changes.
            platformOptions.applyOption(optionId, value);
        }
        // Hashtable.put rejects a null value with NullPointerException, so an option cannot be
        // cleared through this method.
        this.customValues.put(Integer.valueOf(optionId), value);
        // The whole table is rewritten under KEY_CUSTOM_VALUES on each change, and loadSyncOptions
        // reads it back.
        this.recordStore.setHashtable(KEY_CUSTOM_VALUES, this.customValues);
    }

    /**
     * Has the same effect as setCustomValueInternal; no listener is called here.
     */
    public void notifyCustomOptionsChangedSilently(int optionId, Object value) throws Exception {
        setCustomValueInternal(optionId, value);
    }

    /**
     * The folders that the path placeholders (PathResolver.PLACEHOLDERS) stand for on this device,
     * by placeholder, to resolve the paths of backups and restores; one whose folder is not
     * available is left out, so that a path naming it fails to resolve.
     */
    public Hashtable getCustomOptionMap() {
        // The %SANDBOX% and %APP_PACKAGE_NAME% entries are added on every call; only the external
        // ones can be missing.
        Context context = ((AppContext) this.manager.spiFactory).context;
        Hashtable paths = new Hashtable();
        paths.put("%SANDBOX%", context.getFilesDir().getAbsolutePath());
        paths.put("%APP_PACKAGE_NAME%", context.getPackageName());
        // Both external entries share one try block. If the first is stored and the second throws,
        // %SDCARD% stays and %EXT_PROPERTIES% is left out. A null from either call also reaches
        // the catch, because Hashtable rejects null values.
        try {
            paths.put("%SDCARD%", ExternalStorage.getExternalRoot());
            paths.put("%EXT_PROPERTIES%", ExternalStorage.getAppExternalDir(context).getAbsolutePath());
        } catch (Exception e) {
            // no external storage
        }
        // This call sits outside the try block, so its null result is checked explicitly.
        String removable = ExternalStorage.findRemovableStoragePath(context);
        if (removable != null) {
            paths.put("%EXT_SDCARD%", removable);
        }
        return paths;
    }

    /**
     * Returns connectionProperties, which this class never fills, and not customValues; option
     * values come from getCustomValueAt.
     */
    public Hashtable getCustomValues() {
        return this.connectionProperties;
    }

    // button styles of the dialogs: kind, text style, background colours (normal, pressed), active
    // text colour

    public Descriptor createDialogStyleA() {
        // A new Descriptor is built on each call from the current dialogPopupItemTextStyle, so
        // reassigning that field affects only descriptors made afterwards.
        return new Descriptor((byte) 1, this.dialogPopupItemTextStyle, new int[]{0xFFDDDDDD, 0xFF999999}, 0xFF000000);
    }

    public Descriptor createDialogStyleB() {
        return new Descriptor((byte) 1, this.dialogPopupEditTextStyle, new int[]{0xFF3366CC, 0xFF224488}, 0xFFFFFFFF);
    }

    /**
     * Uses kind 0 with labelStyle, while both dialog styles use kind 1.
     */
    public Descriptor createMenuStyle() {
        return new Descriptor((byte) 0, this.labelStyle, new int[]{0xFFFFFFFF, 0xFFCCCCCC}, 0xFF000000);
    }
}
