/*
 * Builds a fixed list of label and value rows for an information screen and answers the
 * list-rendering queries against that list. The constructor fills items exactly once, in one of
 * two modes: either general, synchronization, participant, device, memory and legal rows, or (in
 * library mode) the bundled libraries followed by the distinct license types they use. Section
 * title rows carry the header flag that the per-index getters turn into a different row type and
 * style. Most layout, separator and text-transform values come straight from the AppSettings held
 * in syncData. nextState switches between the two modes by building a fresh instance with the same
 * parent, because the list is never rebuilt in place.
 */
package app.menu;

import android.os.Build;

import app.client.PropertiesStore;
import app.core.AppContext;
import app.core.DeviceInfo;
import app.core.Translator;
import app.customization.CustomizationManager;
import app.dispatch.AttributeSource;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.dispatch.Level;
import app.focus.events.Sequenced;
import screen.ScreenSearchHelper;
import app.license.LicenseInfo;
import app.license.LicenseSource;
import app.list.PathKey;
import app.list.PreparedMenuHierarchy;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import events.Model;
import app.style.EdgeInsets;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.table.Container;
import app.table.ListEntry;
import app.table.Selectable;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import survey.validation.AnswerValidator;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class ControllerStateMenuInfo extends BaseControllerState implements Selectable, Container {

    /**
     * Each name forms the property keys "System-<name>" and "System-<name>-Label" that the
     * constructor probes to label the sync URL. The order matters because a later match overwrites
     * an earlier one.
     */
    public static final String[] environmentNames = {"Development", "Quality", "Demo", "Production"};

    public final ControllerState parentState;
    /**
     * Rows in display order, filled only by the constructor. Every index-based getter reads from
     * here, so an index outside 0 to getCount()-1 throws from Vector.get rather than reaching the
     * null checks.
     */
    public final Vector items;
    public final Translator environment;
    public final CustomizationManager session;
    public final AttributeSource settings;
    public final AppSettings syncData;

    public final int currentYear;

    /**
     * Besides choosing which rows the constructor builds, this flag changes getCaption and what
     * option 241 does in nextState.
     */
    public boolean libraryMode = false;

    /**
     * Row styles built from the customization colors at construction. The two modes differ only in
     * the second byte of valueStyle and actionStyle (0 in library mode, 1 otherwise). headerStyle
     * is assigned after the branch because both modes share it.
     */
    public final Point2 itemStyle;
    public final Point2 actionStyle;
    public final Point2 valueStyle;
    public final Point2 headerStyle;

    public ControllerStateMenuInfo(ServiceManager managerFactory, ControllerState parentState, boolean libraryMode) {
        super(managerFactory);
        syncData = managerFactory.syncHelper;
        session = managerFactory.synevelManager;
        environment = managerFactory.platform;
        this.parentState = parentState;
        settings = managerFactory.propProxyDelegate;
        currentYear = Calendar.getInstance().get(Calendar.YEAR);
        items = new Vector();

        this.libraryMode = libraryMode;

        if (libraryMode) {
            itemStyle = new Point2((byte) 1, (byte) 1, session.customOptions.getItemColor());
            valueStyle = new Point2((byte) 0, (byte) 0, session.customOptions.getValueColor());
            actionStyle = new Point2((byte) 0, (byte) 0, session.customOptions.getActionColor());
            // Section title row whose label and value are the same text. getKeyByte reports it as
            // type 9 and getEntryPoint styles it with headerStyle.
            items.add(new ListEntry("Used libraries", "Used libraries", false, false, false, true));
            final Vector licenses = new Vector();
            licenses.add(new LicenseInfo("The Legion Of The Bouncy Castle", "", "http://www.bouncycastle.org", (byte) 2));
            licenses.add(new LicenseInfo("freeSFX", "", "http://www.freesfx.co.uk", (byte) 0));
            licenses.add(new LicenseInfo("Commons Validator", "", "https://commons.apache.org/proper/commons-validator/", (byte) 1));
            for (LicenseInfo licenceInfo : DeviceInfo.OPEN_SOURCE_LIBRARIES) {
                licenses.add(licenceInfo);
            }
            // Sorts the whole list over the index range 0 to size-1, so the displayed order comes
            // from ValueUtils.sortVector and not from the order of insertion above.
            ValueUtils.sortVector(licenses, 0, licenses.size() - 1);
            final Hashtable usedLicenseTypes = new Hashtable();
            for (int i = 0; i < licenses.size(); i++) {
                final LicenseInfo licenceInfo = (LicenseInfo) licenses.get(i);
                final StringBuffer libraryName = new StringBuffer();
                libraryName.append(licenceInfo.name);
                if (!StringUtils2.isEmpty(licenceInfo.title)) {
                    libraryName.append(" ");
                    libraryName.append(licenceInfo.title);
                }
                // LicenseInfo.licenses maps a license id byte to a String array, and only an array
                // of exactly three elements contributes its element 0. Example: name "X", empty
                // title, array element 0 "Y" gives the label "X (Y)". An unknown id or a
                // wrong-length array leaves the bare name.
                final String[] licenseInfo = (String[]) LicenseInfo.licenses.get(Byte.valueOf(licenceInfo.id));
                final String licenseUrl = (licenseInfo != null && licenseInfo.length == 3) ? licenseInfo[0] : "";
                if (!StringUtils2.isEmpty(licenseUrl)) {
                    libraryName.append(" (");
                    libraryName.append(licenseUrl);
                    libraryName.append(")");
                }
                // The row's value is the library's own URL, not the license text.
                items.add(new ListEntry(libraryName.toString(), licenceInfo.url, true, false, false, false));
                // Collects each distinct license id that is known to LicenseInfo.licenses. This
                // way each license type appears once in the Licenses section even when several
                // libraries share it.
                if (!usedLicenseTypes.containsKey(Byte.valueOf(licenceInfo.id)) && LicenseInfo.licenses.containsKey(Byte.valueOf(licenceInfo.id))) {
                    usedLicenseTypes.put(Byte.valueOf(licenceInfo.id), LicenseInfo.licenses.get(Byte.valueOf(licenceInfo.id)));
                }
            }
            // The Licenses section appears only when at least one known id was seen. Each of its
            // rows is labelled "element1 (element0)" with element 2 as the value. Hashtable key
            // order is unspecified, so these rows carry no guaranteed order.
            if (usedLicenseTypes.size() > 0) {
                items.add(new ListEntry("Licenses", "Licenses", false, false, false, true));
                final Enumeration enumeration = usedLicenseTypes.keys();
                while (enumeration.hasMoreElements()) {
                    final Byte key = (Byte) enumeration.nextElement();
                    final String[] licenceInfo = (String[]) usedLicenseTypes.get(key);
                    items.add(new ListEntry(licenceInfo[1] + " (" + licenceInfo[0] + ")", licenceInfo[2], true, true, false, false));
                }
            }
        } else {
            itemStyle = new Point2((byte) 1, (byte) 1, session.customOptions.getItemColor());
            valueStyle = new Point2((byte) 0, (byte) 1, session.customOptions.getValueColor());
            actionStyle = new Point2((byte) 0, (byte) 1, session.customOptions.getActionColor());

            // Used further down only to get the DeviceInfo for the architecture and device-model
            // rows.
            final LicenseSource libraryInfo = ((AppContext) managerFactory.spiFactory).libraryInfo;

            // SyncURL has no default, so a missing property makes syncUrl null; the contains call
            // in the loop then throws, which the catch below absorbs, and the protocol check further
            // down treats it as an empty URL.
            final String syncUrl = ((PropertiesStore) settings).getProperty("SyncURL", null);
            items.add(new ListEntry("General", "General", false, false, false, true));

            // Each property row falls back to the empty string, so a missing property still
            // produces a row with a blank value.
            String vendor = ((PropertiesStore) settings).getProperty("Vendor", "");
            items.add(new ListEntry("Vendor", vendor, false, false, false, false));

            String infoUrl = ((PropertiesStore) settings).getProperty("Info-URL", "");
            items.add(new ListEntry("Info-URL", infoUrl, false, false, false, false));

            String version = ((PropertiesStore) settings).getProperty("Version", "");
            items.add(new ListEntry("Version", version, false, false, false, false));

            String build = ((PropertiesStore) settings).getProperty("Build", "");
            items.add(new ListEntry("Build", build, false, false, false, false));

            items.add(new ListEntry("Core", "2.6.128", false, false, false, false));

            String language = syncData.language;
            items.add(new ListEntry("Language", language, false, false, false, false));

            items.add(new ListEntry("Synchronization", "Synchronization", false, false, false, true));
            String currentSystem = syncUrl;
            try {
                for (int i = 0; i < environmentNames.length; i++) {
                    final String keyNameEnvironment = "System-" + environmentNames[i];
                    final String keyNameEnvironmentLabel = "System-" + environmentNames[i] + "-Label";

                    String currentUrl = ((PropertiesStore) settings).getProperty(keyNameEnvironment, "");
                    if (syncUrl.contains(currentUrl))
                        currentSystem = ((PropertiesStore) settings).getProperty(keyNameEnvironmentLabel, syncUrl);
                }
            } catch (Exception e) {
                currentSystem = syncUrl;
            }
            items.add(new ListEntry("System", currentSystem, false, false, false, false));

            String protocol;
            final String syncUrlTrimmed = syncUrl != null ? syncUrl.toLowerCase() : "";
            final boolean https = syncUrlTrimmed.contains("https://");
            final boolean http = syncUrlTrimmed.contains("http://");
            if (https == http)
                protocol = "potentially HTTP";
            else
                protocol = https ? "HTTPS" : "HTTP";
            items.add(new ListEntry("Sync Protocol", protocol, false, false, false, false));

            String pushAddress = StringUtils2.toSafeString(syncData.getFontNameSync());
            items.add(new ListEntry("Push host address", pushAddress, false, false, false, false));

            // Read once, so both sync ages are measured against the same instant.
            long currentStart = System.currentTimeMillis();

            try {
                // The age is in whole seconds. It is shown as timestamp plus elapsed time only
                // below one year (31,536,000 s), and anything older shows "-". Example: an age of
                // 3725 s renders as "01:02:05". An exception while formatting drops the row, so
                // the row count can vary.
                long currentDiff = (currentStart - syncData.syncStartTime) / 1000L;
                items.add(new ListEntry("Last sync", (currentDiff < 60L * 60L * 24L * 365L) ? environment.formatTimestamp(syncData.syncStartTime, (byte) 0) + "  (" + formatElapsed(currentDiff) + ")" : "-", false, false, false, false));
            } catch (Exception e) {
                // the entry is left out
            }

            try {
                // Same rule as the previous row, applied to the last full sync time.
                long currentDiff = (currentStart - syncData.lastSyncTime) / 1000L;
                items.add(new ListEntry("Last full sync", (currentDiff < 60L * 60L * 24L * 365L) ? environment.formatTimestamp(syncData.lastSyncTime, (byte) 0) + "  (" + formatElapsed(currentDiff) + ")" : "-", false, false, false, false));
            } catch (Exception e) {
                // the entry is left out
            }

            items.add(new ListEntry("Participant", "Participant", false, false, false, true));

            // attributeValue is reused for each numeric participant row; every row is added
            // immediately after its value is set.
            String attributeValue = Long.toString(syncData.userId);
            items.add(new ListEntry("Participant ID", attributeValue, false, false, false, false));

            attributeValue = Integer.toString(syncData.syncId);
            items.add(new ListEntry("Install ID", attributeValue, false, false, false, false));

            attributeValue = Integer.toString(syncData.signatureStrokeWidth);
            items.add(new ListEntry("Device ID", attributeValue, false, false, false, false));

            attributeValue = Integer.toString(syncData.defaultLanguageIndex);
            items.add(new ListEntry("Sync ID", attributeValue, false, false, false, false));

            String deviceAddress = StringUtils2.toSafeString(syncData.logPath);
            items.add(new ListEntry("Device address", deviceAddress, false, false, false, false));

            items.add(new ListEntry("Device", "Device", false, false, false, true));

            // toSafeString wraps each platform value so that a missing string does not break the
            // concatenation or the row.
            String osString = StringUtils2.toSafeString("Android") + " " + StringUtils2.toSafeString(Build.VERSION.RELEASE);
            items.add(new ListEntry("OS", osString, false, false, false, false));

            osString = StringUtils2.toSafeString(Build.DISPLAY);
            items.add(new ListEntry("OS Build", osString, false, false, false, false));

            final DeviceInfo deviceInfo = (DeviceInfo) libraryInfo;
            osString = StringUtils2.toSafeString(deviceInfo.getArchitecture());
            items.add(new ListEntry("OS Architecture", osString, false, false, false, false));

            osString = StringUtils2.toSafeString(deviceInfo.getDeviceName());
            items.add(new ListEntry("Device model", osString, false, false, false, false));

            osString = StringUtils2.toSafeString(Locale.getDefault().getLanguage());
            items.add(new ListEntry("System language", osString, false, false, false, false));

            items.add(new ListEntry("Memory", "Memory", false, false, false, true));

            // Integer division by 1024 plus a "k" suffix. Example: 5000 becomes "4k". An
            // exception's toString becomes the value, so this row is always present.
            try {
                attributeValue = Integer.toString(controller.dataAccess.getMinAvailableMemory() / 1024) + "k";
            } catch (Exception e) {
                attributeValue = e.toString();
            }
            items.add(new ListEntry("Min available", attributeValue, false, false, false, false));

            try {
                // Same handling as the minimum-memory row, so the Max available row is always
                // added.
                attributeValue = Integer.toString(controller.dataAccess.getMaxAvailableMemory() / 1024) + "k";
            } catch (Exception e) {
                attributeValue = e.toString();
            }
            items.add(new ListEntry("Max available", attributeValue, false, false, false, false));

            items.add(new ListEntry("Legal", "Legal", false, false, false, true));
            items.add(new ListEntry("Open source software", "Licenses", true, true, false, false));

            // The privacy policy row is added only when the property is set and non-empty.
            final String privacyPolicyUrl = ((PropertiesStore) settings).getProperty("PrivacyPolicy", null);
            if (!StringUtils2.isEmpty(privacyPolicyUrl))
                items.add(new ListEntry("PrivacyPolicy", privacyPolicyUrl, true, false, true, false));

            items.add(new ListEntry("Copyright", "Fieldwork Client (c) 2007 - " + currentYear + '\n', true, false, false, false));
        }
        headerStyle = new Point2((byte) 1, (byte) 1, session.customOptions.getHeaderColor());
    }

    @Override
    public double getRatio() {
        // fontSizeMultiplicator is treated as a percentage and cast before dividing so the
        // fraction is kept. Example: 125 gives 1.25.
        return ((double) syncData.fontSizeMultiplicator / 100);
    }

    @Override
    public EdgeInsets getSecondInsets(int index) {
        // Passes the row type from getKeyByte, so header rows and plain rows can get different
        // insets.
        return ScreenSearchHelper.getInsetsPrimary(syncData, getKeyByte(index), index);
    }

    @Override
    public byte getAlignment() {
        return syncData.secondaryMode;
    }

    @Override
    public boolean isTemporary() {
        return syncData.sideNavigationShown;
    }

    @Override
    public boolean isEditable() {
        return syncData.editable;
    }

    @Override
    public byte getHeaderSeparatorWeight() {
        return syncData.headerSeparatorLineweight;
    }

    @Override
    public EdgeInsets getFirstBlock() {
        return ScreenSearchHelper.getBorderInsets(syncData);
    }

    @Override
    public EdgeInsets getInsets(int index) {
        return ScreenSearchHelper.getInsetsSecondary(syncData, getKeyByte(index));
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isVibrate() {
        return false;
    }

    @Override
    public String getEntryString(final int index) {
        ListEntry listEntry = (ListEntry) items.get(index);
        // Only header rows are emphasised, and only when syncData.labelTransform is set. A null
        // entry passes a null label to transformText.
        boolean emphasizeItem = this.getKeyByte(index) == 9 && syncData.labelTransform;
        return StringUtils2.transformText(listEntry != null ? listEntry.label : null, emphasizeItem);
    }

    @Override
    public Sequenced getNestedState() {
        return null;
    }

    @Override
    public EdgeInsets getLastBlock() {
        return ScreenSearchHelper.getOuterInsets(syncData);
    }

    @Override
    public boolean isValid() {
        // The screen counts as valid only while the synevel service reports itself available.
        return controller.synevelService.isAvailable();
    }

    @Override
    public final String getTitle() {
        return StringUtils2.transformText(environment.getText("info-title"), syncData.titleTransform);
    }

    @Override
    public String getCaption() {
        // Library mode shows the translated "command-back" text; info mode shows
        // syncData.commandBackHint. Both pass through subtitleTransform.
        return StringUtils2.transformText(libraryMode ? environment.getText("command-back") : syncData.commandBackHint, syncData.subtitleTransform);
    }

    @Override
    public String[] getExtraArgs() {
        return new String[]{};
    }

    @Override
    public Level getSound() {
        return null;
    }

    @Override
    public String getValueString(int index) {
        ListEntry listEntry = (ListEntry) items.get(index);
        return listEntry != null ? listEntry.value : null;
    }

    @Override
    public boolean isFooterSeparatorVisible() {
        return syncData.footerSeparatorLinestyle != 0;
    }

    @Override
    public byte getFooterSeparatorWeight() {
        return syncData.footerSeparatorLineweight;
    }

    @Override
    public byte getFooterSeparatorStyle() {
        return syncData.footerSeparatorLinestyle;
    }

    /**
     * Splits a seconds count into hours, minutes and seconds, each left-padded to two characters.
     * Hours do not wrap at 24. Example: 90061 s gives "25:01:01".
     */
    public final String formatElapsed(long currentDiff) {
        long seconds = currentDiff % 60;
        long minutes = (currentDiff / 60) % 60;
        long hours = (currentDiff / 60 / 60);
        return "" + StringUtils2.leftPad(2, "" + hours) + ":" + StringUtils2.leftPad(2, "" + StringUtils2.leftPad(2, "" + minutes)) + ":" + (StringUtils2.leftPad(2, "" + seconds));
    }

    @Override
    public byte getEntryFlags(int absolute) {
        return 0;
    }

    @Override
    public Object getObject(int absolute) {
        return null;
    }

    @Override
    public Integer[] getTimeouts() {
        return null;
    }

    @Override
    public Object getItem(int absolute) {
        // Reads syncData.getCustomValueAt by absolute index, independent of the items list.
        return syncData.getCustomValueAt(absolute);
    }

    @Override
    public boolean isHeaderSeparatorVisible() {
        return syncData.headerSeparatorLinestyle != 0;
    }

    @Override
    public boolean isRowSelected(int relative) {
        ListEntry listEntry = (ListEntry) items.get(relative);
        // A null entry counts as not selected.
        return listEntry != null && listEntry.rowSelected;
    }

    @Override
    public boolean isIndexSelected(int relative) {
        ListEntry listEntry = (ListEntry) items.get(relative);
        return listEntry != null && listEntry.indexSelected;
    }

    @Override
    public Boolean isVisible() {
        return Boolean.TRUE;
    }

    @Override
    public byte getIndexByte(int index) {
        return 1;
    }

    /**
     * Header rows map to 3, clickable rows to 2 and all other rows to 1.
     */
    @Override
    public byte getEntryByte(int index) {
        byte result;
        if (this.getKeyByte(index) == 9) {
            result = 3;
        }
        else {
            ListEntry listEntry = (ListEntry) items.get(index);
            result = listEntry != null && listEntry.clickable ? (byte) 2 : (byte) 1;
        }
        return result;
    }

    @Override
    public ValueProvider getPaintProvider() {
        return session.observer;
    }

    @Override
    public ValueProvider getValueProvider() {
        return session.observer;
    }

    @Override
    public MetricsSource getMetrics() {
        return session.customOptions;
    }

    @Override
    public StyleState getStyle() {
        return session.customOptions;
    }

    @Override
    public ControllerState advance() {
        return this;
    }

    @Override
    public PreparedMenuHierarchy getIndexInfo() {
        // Asks the synevel service for its index with an empty path.
        return controller.synevelService.getIndex(new String[0], null, false);
    }

    // header entries are type 9, all others type 8
    @Override
    public byte getKeyByte(int relative) {
        byte result = 8;
        ListEntry listEntry = (ListEntry) items.get(relative);
        if (listEntry != null && listEntry.header)
            result = 9;
        return result;
    }

    @Override
    public Point2 getEntryPoint(int index) {
        ListEntry listEntry = (ListEntry) items.get(index);
        return listEntry != null && listEntry.header ? headerStyle : itemStyle;
    }

    @Override
    public Point2 getValuePoint(int index) {
        ListEntry listEntry = (ListEntry) items.get(index);
        // Rows with either selection flag set are drawn with actionStyle; all other rows use
        // valueStyle.
        return listEntry != null && (listEntry.rowSelected || listEntry.indexSelected) ? actionStyle : valueStyle;
    }

    @Override
    public Point2 getBackButtonFont() {
        return AnswerValidator.createDefaultLimits(null, null, null, syncData, session, ((AppContext) controller.spiFactory).listener);
    }

    @Override
    public Point2 getTitleFont() {
        return AnswerValidator.createConditionalLimits(false, null, null, null, syncData, session, ((AppContext) controller.spiFactory).listener);
    }

    @Override
    public Point2 getOkButtonFont() {
        return AnswerValidator.createAlternateLimits(null, null, null, syncData, session, ((AppContext) controller.spiFactory).listener);
    }

    @Override
    public PathKey[] getColumns() {
        return null;
    }

    @Override
    public int getSlotInt(final int modeSwipeDisplay) {
        // The argument is ignored; the column count always comes from the customization options.
        return session.customOptions.getColumnCount();
    }

    @Override
    public Object getScreenTypeIcon() {
        // isInitialized is called for its side effect only, since its result is not used. The icon
        // is returned only when syncData.showErrorIcon is set, otherwise null.
        session.isInitialized();
        return (syncData.showErrorIcon) ? session.getCustomIcon((short) 53) : null;
    }

    @Override
    public Boolean getLockRequest() {
        return null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isInterruptible() {
        return false;
    }

    @Override
    public boolean isCancellable() {
        return false;
    }

    @Override
    public int getPriority() {
        return 6;
    }

    @Override
    public void release() {
    }

    @Override
    public int getValueInt(int relative) {
        return session.customOptions.getRowHeight();
    }

    // 215 opens the library list, 241 leaves it again, 240 returns to the parent state
    @Override
    public ControllerState nextState(int optionId, ControllerEvent event) throws Exception {
        if (optionId == 215) {
            // Each mode switch builds a new instance, which rereads properties, timestamps and
            // memory figures. The parent is carried over so that 240 still returns to the same
            // state.
            return new ControllerStateMenuInfo(controller, parentState, true);
        }
        if (optionId == 240) {
            return parentState;
        }
        if (optionId == 241) {
            if (libraryMode) {
                // Leaving the library list rebuilds the info list rather than going back to the
                // parent.
                return new ControllerStateMenuInfo(controller, parentState, false);
            }
            // In info mode, 241 behaves like 240 and returns to the parent.
            return parentState;
        }
        return this;
    }

    @Override
    public byte getHeaderSeparatorStyle() {
        return syncData.headerSeparatorLinestyle;
    }

    @Override
    public Model getHandler() {
        return this;
    }

    @Override
    public String toString() {
        return "ControllerStateMenuInfo=[_managerFactory=" + controller + "]";
    }

    // The Model members that the screens' helpers read under a second name.
    @Override
    public StyleState getStyleSettings() {
        return getStyle();
    }

    @Override
    public ValueProvider getImageProvider() {
        return getValueProvider();
    }

    @Override
    public ValueProvider getValues() {
        return getValueProvider();
    }

    @Override
    public byte getTitleAlignment() {
        return getAlignment();
    }

    @Override
    public int getFooterSeparatorColor() {
        return getStyle().getFooterSeparatorStyle();
    }

    @Override
    public Object getProperty(int id) {
        return getItem(id);
    }

    @Override
    public Object getOrientation(int id) {
        return getItem(id);
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean isScrollbarVisible() {
        return syncData.scrollbarPersists;
    }

    @Override
    public byte getSlotByte(int index) {
        return 0;
    }

    @Override
    public byte getValueByte(int index) {
        return 0;
    }

    @Override
    public byte getValueFlags(int index) {
        return 0;
    }
}
