/*
 * Builds and drives one level of a hierarchical menu: the root menu when the path is empty,
 * otherwise the category reached by following the path parts through the list manager's cache
 * tree. The constructor resolves icon ids and display names along the path. advance first asks
 * createWaitState whether a logout, sync or synevel start must run, and only otherwise rebuilds
 * the root commands, the sorted categories and synevels, both quick launch sections, the list
 * columns and the hotkey table. The Table and Container getters then read those arrays by index
 * for rendering, readRange sizes the list columns to a row width, and nextState maps command ids
 * to the next controller state, usually a new instance for the parent path, a rebuild of the same
 * path or another screen.
 */
package app.menu;

import app.context.SynevelContext;
import app.core.AppContext;
import app.core.Translator;
import app.customization.CustomizationManager;
import app.dimension.SizeTable;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.dispatch.EventMessage;
import app.dispatch.Level;
import app.error.AppException;
import app.focus.events.Option;
import app.focus.events.Sequenced;
import events.HotkeyEventData;
import events.Model;
import app.layout.LayoutUtils;
import app.list.HierarchicalCategoryState;
import app.list.PreparedMenuHierarchy;
import app.list.ListManager;
import app.list.PathKey;
import app.list.PreparedCategory;
import app.list.PreparedFlags;
import app.list.PreparedItem;
import app.list.PreparedMenu;
import app.list.PreparedSynevel;
import app.list.PreparedSynevelFlags;
import app.list.ValueStore;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.masterdata.Synevel;
import android.view.View;
import app.resolver.Scorer;
import screen.ScreenSearchHelper;
import app.settings.DefaultDialogConfig;
import app.style.EdgeInsets;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.table.Container;
import app.table.Table;
import survey.validation.AnswerValidator;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MainMenuCategory extends BaseControllerState implements Table, Container {

    /**
     * Command rows for the root menu, built by advance. Categories get an empty array, and it
     * stays null until advance runs. getColumnCount, getTextAt, getWidth and getValueOrDefault
     * index into it.
     */
    public PreparedMenu[] menuItems;

    /**
     * Categories and synevels of the current node, merged and sorted by advance. Index k of
     * getRecord, getKeyName, getCaption, getCell and readRange's value scan refers to this array.
     */
    public PreparedItem[] entries;
    /**
     * Quick launch items of type 1 for the path, read by getCellText, getHint, getSlot, getEntryAt
     * and getDepth. Its first item also names the section and supplies the icon for getDefault.
     */
    public PreparedItem[] primaryEntries;
    /**
     * Quick launch items of type 2, the counterpart of primaryEntries used by getPrefix, getUnit,
     * getPart, getAt, getRowCount and getRaw.
     */
    public PreparedItem[] secondaryEntries;

    /**
     * List columns, one per distinct field name, or null when the node has no hidden ids.
     * getIndexCount and readRange treat null as zero columns.
     */
    public PreparedSynevelFlags[] items;

    /**
     * Category names from the root down. An empty array marks the root menu (isCompressed).
     */
    public final String[] path;

    /**
     * Icon id per path part, derived from the matching tree node's level. A part with no node
     * leaves 0 in its slot and in every later slot.
     */
    public final short[] pathIds;

    /**
     * Display names per path part, null from the first part that has no tree node onward.
     */
    public final String[] pathNames;

    public String primaryLabel;
    public String secondaryLabel;

    /**
     * Whether counts and details are shown. advance resets it from config.editable on each run.
     */
    public boolean showDetails;

    public final boolean showSpiTests;
    public final boolean showMinimize;
    public final boolean showOptions;

    /**
     * Result of the resolution check at the end of advance, reported by isSorted.
     */
    public boolean allResolved;

    /**
     * Maps a hotkey string to the winning PreparedItem. registerHotkeys fills it and nextState
     * case 243 looks keys up in it. advance adds to it without clearing, so earlier registrations
     * persist within one instance.
     */
    public final Hashtable hotkeys;

    /**
     * Set by createWaitState only when it returns null, holding the sync timeout, the remaining
     * session time and the synevel expiry, any of which may be null.
     */
    public Integer[] timeouts;

    public final CustomizationManager resources;

    public final AppSettings config;

    public final ListManager state;

    public final Translator strings;

    /**
     * Copies service references from the manager and precomputes the icon ids and names along the
     * path. The entry lists stay null until advance runs.
     */
    public MainMenuCategory(ServiceManager mg, PathKey key) {
        super(mg);

        strings = mg.platform;
        state = mg.synevelService;
        config = mg.syncHelper;
        resources = mg.synevelManager;

        // Fixed flags: advance never offers the test and minimize commands, and the options
        // command then depends only on config.hasOption(1).
        showSpiTests = false;
        showMinimize = false;
        showOptions = true;
        showDetails = config.editable;

        this.path = key.parts;

        // icon ids of the categories along the path
        short[] pathIdsTmp;
        // Both walks stop at the first part without a child node. For a path [a, x] where x is
        // missing, pathIds becomes [level of a + 228, 0] and pathNames becomes [name of a, null].
        // A null path gives empty arrays.
        if (this.path != null) {
            HierarchicalCategoryState node = state.cacheTree;
            pathIdsTmp = new short[this.path.length];
            for (int i = 0; i < this.path.length; i++) {
                node = node.getChild(this.path[i]);
                if (node == null) {
                    break;
                }
                // The cast to short truncates when node.level + 228 does not fit.
                pathIdsTmp[i] = (short) (node.level + 228);
            }
        } else {
            pathIdsTmp = new short[0];
        }
        this.pathIds = pathIdsTmp;

        // display names of the categories along the path
        String[] q = this.path;
        String[] pathNamesTmp;
        if (q != null) {
            HierarchicalCategoryState node = state.cacheTree;
            pathNamesTmp = new String[q.length];
            for (int i = 0; i < q.length; i++) {
                node = node.getChild(q[i]);
                if (node == null) {
                    break;
                }
                pathNamesTmp[i] = node.name;
            }
        } else {
            pathNamesTmp = new String[0];
        }
        pathNames = pathNamesTmp;

        allResolved = false;

        hotkeys = new Hashtable();
    }

    @Override
    public EdgeInsets getInsets(int subType) {
        return ScreenSearchHelper.getInsetsSecondary(controller.syncHelper, (byte) 0);
    }

    @Override
    public EdgeInsets getSecondInsets(int index) {
        return ScreenSearchHelper.getInsetsPrimary(controller.syncHelper, (byte) 0, -1);
    }

    @Override
    public EdgeInsets getFirstBlock() {
        return ScreenSearchHelper.getBorderInsets(config);
    }

    @Override
    public EdgeInsets getLastBlock() {
        return ScreenSearchHelper.getOuterInsets(config);
    }

    @Override
    public boolean isValid() {
        return controller.synevelService.isAvailable();
    }

    @Override
    public StyleState getStyleSettings() {
        return controller.synevelManager.customOptions;
    }

    @Override
    public StyleState getStyle() {
        return resources.customOptions;
    }

    @Override
    public ValueProvider getValueProvider() {
        return resources.valueProvider;
    }

    @Override
    public MetricsSource getMetrics() {
        return resources.resolver;
    }

    @Override
    public double getRatio() {
        // The font multiplier is stored in percent, so 125 gives 1.25.
        return controller.syncHelper.fontSizeMultiplicator / 100D;
    }

    @Override
    public boolean isFull() {
        // Categories always report full. The root menu reports full only when it has command rows
        // or secondary quick launch items.
        return !isCompressed() || menuItems.length != 0 || getRowCount() != 0;
    }

    @Override
    public boolean isSorted() {
        return allResolved;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public PreparedMenuHierarchy getIndexInfo() {
        return controller.synevelService.getIndex(path, null, false);
    }

    @Override
    public PathKey[] getColumns() {
        return controller.synevelService.getSubPaths(path, null);
    }

    @Override
    public String getPrefix(int index) {
        return secondaryEntries[index].getDisplayName(showDetails && !hasHeader());
    }

    @Override
    public String getTag(int index) {
        return entries[index].getDisplayName(false);
    }

    @Override
    public String getTextAt(int index) {
        return menuItems[index].getDisplayName(false);
    }

    @Override
    public PathKey getColumn(int index) {

        // Keeps the first path.length - index parts, so index 0 is this path and index 1 its
        // parent. For [a, b, c], index 1 gives [a, b].
        String[] parts = new String[path.length - index];

        System.arraycopy(path, 0, parts, 0, parts.length);

        return new PathKey(parts);
    }

    @Override
    public String getAlias(int index) {
        return entries[index].subtext;
    }

    @Override
    public String getSuffix(int index) {

        // Counts from the deepest part. For [a, b, c], index 0 gives c, index 2 gives a, and index
        // 3 or more gives the root title; this matches the levels counted by getSize.
        if (index >= path.length) {
            return config.getRootTitle();
        }

        return path[path.length - 1 - index];
    }

    @Override
    public String getNameAt(int index) {

        // Same reversed indexing as getSuffix, but over the node display names, which can be null
        // for parts without a tree node.
        if (index >= pathNames.length) {
            return config.getRootTitle();
        }

        return pathNames[pathNames.length - 1 - index];
    }

    @Override
    public Object getProperty(int index) {

        return config.getCustomValueAt(index);
    }

    @Override
    public boolean isInterruptible() {
        return true;
    }

    @Override
    public Object getObject(int index) {

        short id = entries[index].icon;

        return resources.getCustomIcon(id);
    }

    @Override
    public boolean isHeaderSeparatorVisible() {
        return config.gridMode != 0;
    }

    @Override
    public byte getHeaderSeparatorStyle() {
        return config.gridMode;
    }

    @Override
    public Sequenced getNestedState() {
        return new DefaultDialogConfig(1);
    }

    @Override
    public String getCaption(int index) {
        // Returns null to hide the caption when details are off. With details on, a missing count
        // becomes an empty string rather than null.
        if (showDetails) {

            Integer count = entries[index].number;
            if (count != null) {
                return count.toString();
            }

            return "";
        } else {
            return null;
        }
    }

    @Override
    public byte getFooterSeparatorStyle() {
        return config.headerMode;
    }

    @Override
    public boolean isFooterSeparatorVisible() {
        return config.headerMode != 0;
    }

    @Override
    public byte getHeaderSeparatorWeight() {
        return config.footerMode;
    }

    @Override
    public byte getFooterSeparatorWeight() {
        return config.rowLayout;
    }

    @Override
    public byte getAlignment() {
        return config.alignment;
    }

    @Override
    public String getKeyName(int index) {
        // Details are included in the display name only when showDetails is set and hasHeader is
        // false, a rule getPrefix and getCellText share.
        return entries[index].getDisplayName(showDetails && !hasHeader());
    }

    @Override
    public String getLabelAt(int index) {
        return ScreenSearchHelper.truncate(entries[index].label, 255);
    }

    @Override
    public ValueStore getRecord(int index) {

        PreparedItem entry = entries[index];
        // Only synevel entries carry a value store. Categories yield null, which readRange relies
        // on to skip them.
        if (entry != null && entry instanceof PreparedSynevel) {
            return ((PreparedSynevel) entry).valueStore;
        }

        return null;
    }

    @Override
    public String getName() {
        return primaryLabel;
    }

    @Override
    public String getDescription() {
        return secondaryLabel;
    }

    @Override
    public Object getValueOrDefault(int index, boolean readOnly) {

        int id = menuItems[index].icon;

        // The read-only variant uses the next icon id, so icon 10 becomes 11, truncated to short
        // as the id is.
        if (readOnly) {
            id++;
            id = (short) id;
        }

        return resources.getCustomIcon((short) id);
    }

    @Override
    public String getUnit(int index) {
        return secondaryEntries[index].subtext;
    }

    @Override
    public Point2 getKeyType() {
        return new Point2((byte) 0, (byte) 0,
                controller.synevelManager.resolver.getBaseType());
    }

    @Override
    public Point2 getValueType() {
        return new Point2((byte) 0, (byte) 1,
                controller.synevelManager.resolver.getDefaultColor());
    }

    @Override
    public Point2 getIndexType() {
        return new Point2((byte) 0, (byte) 1,
                controller.synevelManager.resolver.getLightColor());
    }

    @Override
    public Point2 getColumnType() {
        return new Point2((byte) 1, (byte) 0,
                controller.synevelManager.resolver.getDefaultColor());
    }

    @Override
    public Point2 getRecordType() {
        AppSettings settings = controller.syncHelper;
        return new Point2(settings.captionStyle, settings.captionAlign,
                controller.synevelManager.resolver.getValue(40));
    }

    @Override
    public Point2 getElementType() {
        AppSettings settings = controller.syncHelper;
        return new Point2(settings.itemStyle, settings.itemAlign,
                controller.synevelManager.resolver.getBaseType());
    }

    @Override
    public Point2 getTargetType() {
        return config.dialogPopupItemTextStyle;
    }

    @Override
    public Point2 getBaseType() {
        AppSettings settings = controller.syncHelper;
        Point2 style = new Point2(settings.itemStyle, settings.itemAlign,
                controller.synevelManager.resolver.getBaseType());

        // Same as getElementType except that the first style component is forced to 1.
        style.setX((byte) 1);
        return style;
    }

    @Override
    public Point2 getSourceType() {
        return new Point2((byte) 0, (byte) 1,
                controller.synevelManager.resolver.getAccentColor());
    }

    @Override
    public Point2 getBackButtonFont() {
        return AnswerValidator.createDefaultLimits(null, null, null, config, resources,
                ((AppContext) controller.spiFactory).listener);
    }

    @Override
    public Point2 getTitleFont() {
        return AnswerValidator.createConditionalLimits(false, null, null, null, config, resources,
                ((AppContext) controller.spiFactory).listener);
    }

    @Override
    public Point2 getOkButtonFont() {
        return AnswerValidator.createAlternateLimits(null, null, null, config, resources,
                ((AppContext) controller.spiFactory).listener);
    }

    @Override
    public String[] getExtraArgs() {
        return path;
    }

    @Override
    public Object getSlot(int i) {
        return primaryEntries[i].key;
    }

    @Override
    public Object getPart(int i) {
        return secondaryEntries[i].key;
    }

    @Override
    public Object getItem(int index) {

        final short id;

        final int len = path.length;

        // Indices past the path depth refer to the root level, which uses the fixed icon id 60.
        // Other indices count from the deepest part, as getSuffix does. The result of
        // isInitialized is not used.
        if (index >= len) {
            resources.isInitialized();
            id = 60;
        } else {
            id = pathIds[len - 1 - index];
        }

        return resources.getCustomIcon(id);
    }

    @Override
    public String getCellText(int i) {
        return primaryEntries[i].getDisplayName(showDetails && !hasHeader());
    }

    @Override
    public int getColumnCount() {
        return menuItems.length;
    }

    /**
     * Returns to the parent path, or exits when the parent would lie above the root depth. With
     * rootDepth 0, path [a] yields the root menu and the empty path yields SystemExitState.
     */
    public final ControllerState getParentState() {

        final int len = path.length - 1;

        if (len < state.rootDepth) {
            return new SystemExitState(0, controller);
        } else {

            String[] parts = new String[len];
            System.arraycopy(path, 0, parts, 0, parts.length);

            return new MainMenuCategory(controller, new PathKey(parts));
        }

    }

    /**
     * Keeps one item per non-blank hotkey. A later item replaces the stored one only when its
     * priority is strictly higher, so the first registered item wins a tie. advance registers the
     * primary items, then the entries, then the secondary items, so earlier lists win ties.
     */
    public final void registerHotkeys(PreparedItem[] items) {

        if (items == null || items.length <= 0) {
            return;
        }

        for (PreparedItem item : items) {

            String key = item.hotkey;

            if (!StringUtils2.isBlank(key)) {
                if (!hotkeys.containsKey(key)) {
                    hotkeys.put(key, item);
                } else {
                    final PreparedItem existing = (PreparedItem) hotkeys.get(key);

                    if (item.priority > existing.priority) {
                        hotkeys.put(key, item);
                    }
                }
            }
        }
    }

    @Override
    public Object getRaw() {
        // Icon of the secondary section, scaled to the screen icon size. getDefault uses the
        // primary section and does not scale.
        return resolveEntry(secondaryEntries, true);
    }

    @Override
    public Object getDefault() {
        return resolveEntry(primaryEntries, false);
    }

    @Override
    public final Integer[] getTimeouts() {
        return timeouts;
    }

    /**
     * Returns a state that must run before the menu can be shown, or null after caching the three
     * timeouts for getTimeouts. The checks run in order: logout when the session time is used up,
     * then sync of pending work, then a due forced sync, then a due synevel start.
     */
    public final ControllerState createWaitState() throws Exception {
        Integer timeout;

        Integer remainingTime;

        // Session time is tracked only while the controller is active; otherwise the second
        // timeout is null.
        if (controller.isActive()) {
            long time = controller.timeRemaining();
            // Zero or less time left means the session has ended, so logout takes precedence over
            // every other check.
            if (time <= 0L) {
                return new LogoutState(controller, this);
            }
            remainingTime = new Integer((int) time);
        } else {
            remainingTime = null;
        }

        final ListManager mgr = controller.synevelService;

        // Pending work counts only when the pending table is non-empty and pendingState is
        // positive.
        if ((mgr.pendingById.size() > 0 ? mgr.pendingState : 0) > 0) {
            return new ControllerStateMenuStartSync(controller, this, 0, null, -1, -1);
        }

        final AppSettings settings = controller.syncHelper;

        long interval = settings.syncTimeout;

        if (interval <= 0L) {
            timeout = null;
        } else {
            // Time left until the next sync. A negative value means the sync is overdue; values
            // outside the int range are clamped before the int cast.
            long remaining = interval - (System.currentTimeMillis() - settings.syncStartTime);
            if (remaining > Integer.MAX_VALUE) {
                remaining = Integer.MAX_VALUE;
            } else if (remaining < Integer.MIN_VALUE) {
                remaining = Integer.MIN_VALUE;
            }

            timeout = new Integer((int) remaining);
        }

        // A sync that is due within one second, or overdue, starts now. An interval of 60000 with
        // 59500 ms elapsed gives 500, which triggers a mode 17 sync.
        if (timeout != null && timeout.intValue() <= 1000) {
            return new SyncState2(controller, this, this, this, (byte) 17, false, null, -1, -1, false);
        }

        Integer expiry = controller.synevelService.getTimeoutMillis(false);

        // The next synevel is started only when getNextExpiry also yields a value; otherwise the
        // expiry is kept as a timeout.
        if (expiry != null && expiry.intValue() <= 1000) {

            Integer nextExpiry = controller.synevelService.getNextExpiry();

            if (nextExpiry != null) {

                return new MenuStartSynevelState(controller, this, nextExpiry);
            }
        }

        // Reached only when no state needs to run. getTimeouts callers rely on this order of the
        // three values.
        timeouts = new Integer[]{timeout, remainingTime, expiry};

        return null;
    }

    @Override
    public boolean isEditable() {
        return config.editable;
    }

    @Override
    public boolean isTemporary() {
        return config.sideNavigationShown;
    }

    @Override
    public Object getScreenTypeIcon() {

        resources.isInitialized();

        // When config disables it, there is no icon. The root uses the fixed id 51 and a category
        // uses the icon of its deepest path part. The result of isInitialized is not used.
        if (!config.defaultValueEnabled) {
            return null;
        } else {

            final short id;

            if (isCompressed()) {
                id = 51;
            } else {
                id = pathIds[pathIds.length - 1];
            }

            return resources.getCustomIcon(id);
        }
    }

    @Override
    public void release() {
    }

    @Override
    public ControllerState advance() throws Exception {

        // A due logout, sync or synevel start preempts the rebuild and leaves every list as it
        // was.
        ControllerState waitState = createWaitState();
        if (waitState != null) {
            return waitState;
        }

        Vector result = new Vector();

        // Only the root menu gets command rows. Their numbers 200 to 205 are the command ids that
        // nextState maps to sync, options, info, exit, minimize and the test screen.
        if (isCompressed()) {

            if (config.hasOption(0)) {
                result.addElement(new PreparedMenu(strings.getText("main-sync"),
                        null, (short) 1, (short) 0, 200, null, true));
            }

            if (showOptions && config.hasOption(1)) {
                result.addElement(new PreparedMenu(strings.getText("main-options"),
                        null, (short) 3, (short) 0, 202, null, true));
            }

            if (config.hasOption(3)) {
                result.addElement(new PreparedMenu(strings.getText("main-info"),
                        null, (short) 5, (short) 0, 201, null, true));
            }

            if (config.hasOption(2)) {
                result.addElement(new PreparedMenu(strings.getText("main-exit"),
                        null, (short) 9, (short) 0, 203, null, true));
            }

            if (showMinimize) {
                result.addElement(new PreparedMenu(strings.getText("main-minimize"),
                        null, (short) 7, (short) 0, 204, null, true));
            }

            if (showSpiTests) {
                result.addElement(new PreparedMenu("SPI Tests", null, (short) 5,
                        (short) 0, 205, null, true));
            }
        }

        // Categories get an empty menuItems array rather than null.
        menuItems = new PreparedMenu[result.size()];
        result.copyInto(menuItems);

        final ListManager mgr = this.state;

        // A synevel still marked as running is released and its navigation stack cleared before
        // the menu lists are rebuilt, and a refresh is requested.
        if (mgr.currentPerform != null) {

            mgr.releaseCurrentPerform();

            mgr.currentPerform = null;
            mgr.pathStack.removeAllElements();
            mgr.needsRefresh = true;
        }

        this.state.resetState();

        // subcategories of the current node
        PreparedCategory[] categories;
        // Children with blank names or no visible items are skipped. Each kept category carries
        // its visible item count, which getCaption shows. Any failure is rethrown as AppException
        // 55, and as 53 in the synevel block below.
        try {
            HierarchicalCategoryState node = mgr.findNode(path);
            if (node == null) {
                categories = new PreparedCategory[0];
            } else {
                Enumeration keys = node.getVisibleChildren().keys();
                Vector found = new Vector();
                while (keys.hasMoreElements()) {
                    String name = (String) keys.nextElement();
                    if (StringUtils2.isBlank(name)) {
                        continue;
                    }
                    HierarchicalCategoryState child = node.getChild(name);
                    if (child.countVisibleItems() > 0) {
                        found.addElement(new PreparedCategory(child.categoryName, child.name, child.subtext,
                                child.level, new Integer(child.countVisibleItems()), child.sequence,
                                child.voiceCommand, child.flag));
                    }
                }
                int size = found.size();
                categories = new PreparedCategory[size];
                found.copyInto(categories);
                ValueUtils.sort(categories, 0, size - 1, null);
            }
        } catch (Exception e) {
            throw new AppException((short) 55, mgr.cacheTree, e, (byte) 3);
        }

        // movelets of the current node
        PreparedSynevel[] movelets;
        try {
            HierarchicalCategoryState node = mgr.findNode(path);
            if (node == null) {
                movelets = new PreparedSynevel[0];
            } else {
                // Ids that have no prepared synevel are dropped without an error.
                Vector ids = node.getVisibleItemIds();
                int size = ids.size();
                Vector found = new Vector(size);
                for (int i = 0; i < size; i++) {
                    PreparedSynevel synevel = mgr.findSynevel((Integer) ids.elementAt(i), false);
                    if (synevel != null) {
                        found.addElement(synevel);
                    }
                }
                int count = found.size();
                movelets = new PreparedSynevel[count];
                found.copyInto(movelets);
                ValueUtils.sort(movelets, 0, count - 1, null);
            }
        } catch (Exception e) {
            throw new AppException((short) 53, mgr.cacheTree, e, (byte) 3);
        }

        // Synevels are placed before categories, but the joint sort then decides the final order.
        // With no items at all, the sort is called with the range 0 to -1.
        int total = movelets.length + categories.length;
        PreparedItem[] all = new PreparedItem[total];
        for (int i = 0; i < movelets.length; i++) {
            all[i] = movelets[i];
        }
        for (int i = 0; i < categories.length; i++) {
            all[movelets.length + i] = categories[i];
        }
        ValueUtils.sort(all, 0, total - 1, null);
        entries = all;

        showDetails = config.editable;

        // Type 1 feeds primaryEntries and type 2 feeds secondaryEntries. Each section label falls
        // back to "QuickLaunch" when its section is empty.
        PreparedItem[] primary = primaryEntries = state.getQuickLaunchItems((byte) 1, path);

        primaryLabel = "QuickLaunch";

        if (StringUtils2.hasElements(primary)) {
            primaryLabel = primaryEntries[0].name;
        }

        PreparedItem[] secondary = secondaryEntries = state.getQuickLaunchItems((byte) 2, path);

        secondaryLabel = "QuickLaunch";

        if (StringUtils2.hasElements(secondary)) {
            secondaryLabel = secondaryEntries[0].name;
        }

        // list columns, one per field name, the one with the highest priority wins
        HierarchicalCategoryState node = mgr.findNode(path);
        Vector synevelIds;
        PreparedSynevelFlags[] columns;
        // Columns come from the node's hidden ids, and only enabled synevels produce one. The
        // group and hotkey fields are both taken from getHotkey.
        if (node != null && (synevelIds = node.hiddenIds) != null) {
            int size = synevelIds.size();
            Hashtable byName = new Hashtable();
            for (int i = 0; i < size; i++) {
                Integer id = (Integer) synevelIds.elementAt(i);
                PreparedSynevelFlags column = null;
                // An exception from a lookup is not caught here. It propagates unwrapped after
                // close, unlike in the category and synevel blocks above.
                try {
                    Synevel synevel = (Synevel) mgr.itemsById.get(id);
                    if (synevel != null && synevel.enabled) {
                        SynevelContext context = new SynevelContext(synevel, null, mgr.session.locale);
                        String title = mgr.getTitle(synevel, context);
                        String subtitle = mgr.getSubtitle(synevel, context);
                        String group = mgr.getHotkey(synevel, context);
                        byte priority = (byte) mgr.getPriority(synevel, context);
                        long timestamp = mgr.getTimestamp(synevel, context);
                        String hotkey = mgr.getHotkey(synevel, context);
                        boolean autoStart = synevel.extFlagA;
                        column = new PreparedSynevelFlags(synevel.muid, title, subtitle, group, priority, timestamp,
                                100, new PreparedFlags(synevel), hotkey, autoStart);
                    }
                } finally {
                    // mgr.close() runs after every lookup, including failed ones, so that no
                    // per-synevel resource is left open between iterations.
                    mgr.close();
                }
                // Duplicates by field name are resolved with >=, so at equal priority the later
                // synevel's column replaces the earlier one.
                if (column != null) {
                    String name = column.flags.name;
                    if (byName.containsKey(name)) {
                        PreparedItem existing = (PreparedSynevelFlags) byName.get(name);
                        if (column.priority >= existing.priority) {
                            byName.put(name, column);
                        }
                    } else {
                        byName.put(column.flags.name, column);
                    }
                }
            }
            // Hashtable order is unspecified, so the columns are sorted after they are copied out.
            int count = byName.size();
            columns = new PreparedSynevelFlags[count];
            Enumeration elements = byName.elements();
            int j = 0;
            while (elements.hasMoreElements()) {
                columns[j] = (PreparedSynevelFlags) elements.nextElement();
                j++;
            }
            ValueUtils.sort(columns, 0, count - 1, null);
        } else {
            columns = null;
        }
        items = columns;

        // allResolved is set only when list columns exist. It stays true only if every category is
        // also listed in one of the quick launch sections, and every synevel has stored values of
        // which at least one column field is empty.
        if (getIndexCount() > 0) {

            allResolved = true;

            for (int i = 0; i < entries.length; i++) {

                PreparedItem entry = entries[i];

                if (entry != null && !(entry instanceof PreparedSynevel)) {
                    // Categories are matched to quick launch items by key equality in
                    // containsEntry.
                    if (!containsEntry(secondaryEntries, entry) && !containsEntry(primaryEntries, entry)) {
                        allResolved = false;
                        break;
                    }
                } else if (entry != null && entry instanceof PreparedSynevel) {

                    boolean found = false;
                    ValueStore record = ((PreparedSynevel) entry).valueStore;

                    if (record != null && record.values.size() > 0) {
                        for (int j = 0; j < items.length; j++) {
                            if (!StringUtils2.hasBytes((byte[]) record.values.get(items[j].flags.name))) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        allResolved = false;
                        break;
                    }
                }
            }

        } else {
            allResolved = false;
        }

        // only the first flagged column keeps its mode
        if (items != null) {

            // Visible columns always get mode 0. Among hidden columns, the first with a non-zero
            // mode keeps it and every later one is set to 0. For example, modes [visible 2, hidden
            // 1, hidden 3] become [0, 1, 0].
            boolean moreVisible = false;

            for (int i = 0; i < items.length; i++) {

                if (items[i] == null || items[i].flags == null) {
                    continue;
                }

                if (!items[i].flags.hidden) {
                    items[i].flags.mode = 0;
                } else if (moreVisible) {
                    items[i].flags.mode = 0;
                } else if (items[i].flags.mode != 0) {
                    moreVisible = true;
                }
            }
        }

        registerHotkeys(primaryEntries);
        registerHotkeys(entries);
        registerHotkeys(secondaryEntries);

        // An empty category steps back to its parent, which in turn steps further up on its own
        // advance if it is also empty. The root menu is returned even when it is empty.
        if (!hasAnyEntries() && !isCompressed()) {
            return getParentState();
        } else {
            return this;
        }
    }

    @Override
    public boolean isActive() {
        // Search is active only from the configured minimum number of entries on. getEntryCount is
        // 0 before advance runs.
        return getEntryCount() >= config.getMinSearchItems();
    }

    @Override
    public boolean isOpen() {
        // True once any hotkey has been registered.
        return hotkeys.size() > 0;
    }

    @Override
    public Object getMeta() {

        // Fixed icon ids: 460 for the root menu and 461 for a category.
        if (isCompressed()) {
            return resources.getCustomIcon((short) 460);
        } else {
            return resources.getCustomIcon((short) 461);
        }
    }

    @Override
    public boolean isCompressed() {
        // The empty path is the root menu. Most of the root-versus-category branches in this class
        // test this method.
        return path.length <= 0;
    }

    @Override
    public boolean isVibrate() {
        return false;
    }

    @Override
    public boolean hasHeader() {

        // Style value 2 selects the header style, which also suppresses details in the display
        // names.
        if (isCompressed()) {
            return config.mainMenuStyle == 2;
        } else {
            return config.categoryStyle == 2;
        }
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public Boolean isVisible() {
        return Boolean.TRUE;
    }

    @Override
    public Boolean getLockRequest() {
        return Boolean.TRUE;
    }

    @Override
    public String getTitle() {

        String title;

        // The root uses the configured main menu title, or the translated main-title text when
        // none is set. A category uses its raw last path part, not the node display name.
        if (isCompressed()) {

            title = config.mainMenuTitle;

            if (title == null) {
                title = config.resources.getText("main-title");
            }

        } else {
            title = this.path[this.path.length - 1];
        }

        return StringUtils2.valueOrDefault(title, config.titleFallback);
    }

    @Override
    public Model getHandler() {
        return this;
    }

    @Override
    public boolean isNullable() {

        // The root and categories have separate toggle permissions, the same ones nextState case
        // 244 checks before flipping the style.
        if (isCompressed()) {
            return config.mainMenuToggleEnabled;
        } else {
            return config.categoryToggleEnabled;
        }
    }

    @Override
    public Level getSound() {
        return null;
    }

    @Override
    public int getPriority() {

        return 1;
    }

    /**
     * Matches by key equality, so every element of list must be non-null.
     */
    public final boolean containsEntry(PreparedItem[] list, PreparedItem item) {

        for (int i = 0; i < list.length; i++) {

            if (list[i].key.equals(item.key)) {
                return true;
            }
        }

        return false;
    }

    public boolean hasAnyEntries() {
        return StringUtils2.hasElements(entries) || StringUtils2.hasElements(secondaryEntries)
                || StringUtils2.hasElements(primaryEntries);
    }

    /**
     * Computes a pixel width for each list column in a row of rowSize pixels. A widthMode above 0
     * takes a fixed width from SizeTable and 0 gives width 0. A widthMode of -1 sizes the column
     * to its longest value, and -2 does the same but takes the rest of the row when it overflows.
     * Columns are placed left to right until one no longer fits; that column and all later ones
     * get 0, except the first column, which keeps its width. Leftover space then goes to an
     * overflowing -2 column, or else is shared among the -1 and -2 columns.
     */
    @Override
    public int[] readRange(int rowSize, int padding, Scorer widthResolver) {

        final int fSize = getIndexCount();

        int[] w = new int[fSize];
        for (int k = 0; k < fSize; k++) {
            w[k] = 0;
        }

        Point2 style = Point2.POINT_A;

        int cIndex = 0;
        int countEmpty = -1;
        int maxSpace = 0;
        int nSize = 0;
        int mmx;

        while (true) {

            if (cIndex >= fSize) {
                mmx = 0;
                break;
            }

            PreparedSynevelFlags field = getIndexEntry(cIndex);

            PreparedFlags flags = field.flags;

            byte type = flags.widthMode;

            byte subtype = flags.type;

            // Type 12 columns are measured as an icon of fixed id 228 instead of text. Other types
            // add the width of icon 425 when they fall back to the column name.
            boolean hasIcon = subtype != 12;

            if (type != -1 && type != -2) {

                if (type > 0) {
                    w[cIndex] = padding * 2 + LayoutUtils.toPixels(SizeTable.getWidth(type), style,
                            ((View) widthResolver).getContext());
                }

            } else {

                String longName = field.getDisplayName(false);

                PreparedFlags subdef = getIndexEntry(cIndex).flags;

                int csize = getEntryCount();

                // longest value of this column over all entries
                String value = "";

                // Types 19, 25, 26 and 27 are read as status, date, date-time and duration values.
                // For the three time types, entries without a record or with unreadable values
                // throw, and the empty catch skips them.
                switch (subdef.type) {

                    case 19:
                        for (int k = 0; k < csize; k++) {
                            if (getRecord(k) == null) {
                                continue;
                            }
                            String candidate = getRecord(k).getStatus(subdef.name).value;
                            if (candidate != null && candidate.length() > value.length()) {
                                value = candidate;
                            }
                        }
                        break;

                    case 25:
                        for (int k = 0; k < csize; k++) {
                            try {
                                String candidate = strings.formatDate(getRecord(k).formatDate(subdef.name),
                                        subdef.displayFormat);
                                if (candidate != null && candidate.length() > value.length()) {
                                    value = candidate;
                                }
                            } catch (Exception e) {
                            }
                        }
                        break;

                    case 26:
                        for (int k = 0; k < csize; k++) {
                            try {
                                String candidate = strings.formatDateTime(getRecord(k).formatTime(subdef.name),
                                        subdef.displayFormat);
                                if (candidate != null && candidate.length() > value.length()) {
                                    value = candidate;
                                }
                            } catch (Exception e) {
                            }
                        }
                        break;

                    case 27:
                        for (int k = 0; k < csize; k++) {
                            try {
                                String candidate = strings.formatTime(getRecord(k).formatDuration(subdef.name));
                                if (candidate != null && candidate.length() > value.length()) {
                                    value = candidate;
                                }
                            } catch (Exception e) {
                            }
                        }
                        break;

                    default:
                        for (int k = 0; k < csize; k++) {
                            if (getRecord(k) == null) {
                                continue;
                            }
                            String candidate = getRecord(k).decodeValue(subdef.name);
                            if (candidate.length() > value.length()) {
                                value = candidate;
                            }
                        }
                        break;
                }

                // When no entry has a non-blank value, the column name sets the width.
                String text = StringUtils2.isBlank(value) ? longName : value;

                int gap = padding * 2;

                int m = widthResolver.score(text, style) + gap;

                if (hasIcon && StringUtils2.isBlank(value)) {
                    m = m + controller.synevelManager.getImageSize((short) 425).width + gap;
                }

                if (subtype == 12) {
                    m = controller.synevelManager.getImageSize((short) 228).width + gap;
                }

                // A -2 column that would overflow is cut to the space left and remembered in
                // countEmpty. Because it then exactly fills the row, the fit test below fails and
                // zeroes it, and its width is recomputed after the loop.
                if (type == -2 && rowSize < nSize + m) {

                    w[cIndex] = rowSize - nSize;
                    countEmpty = cIndex;
                } else {

                    w[cIndex] = m;
                }
            }

            // The comparison is strict, so a column that ends exactly at rowSize counts as not
            // fitting.
            if (rowSize > w[cIndex] + nSize) {

                if (type == -1 || type == -2) {
                    maxSpace++;
                }

                nSize += w[cIndex];

                cIndex++;

                continue;
            }

            mmx = 0;

            // The first column is kept even when it is wider than the row, so at least one column
            // is shown.
            if (cIndex != 0) {
                w[cIndex] = 0;
            }

            break;
        }

        // wt is the row space that the positive widths leave unused.
        int wt = rowSize;

        for (int i = 0; i < fSize; i++) {
            if (w[i] > 0) {
                wt -= w[i];
            }
        }

        // The sum loop stops at countEmpty, so only the columns before it count. Example: with
        // rowSize 300, padding 5 and widths 100 and 80, a -2 column wanting 200 overflows, mmx
        // becomes 180, and the column gets 300 - 180 - 10 = 110.
        if (countEmpty > -1) {

            for (int i = 0; i < fSize && i != countEmpty; i++) {
                mmx += w[i];
            }

            w[countEmpty] = rowSize - mmx - padding * 2;

        } else if (maxSpace > 0) {

            // Example: with rowSize 300, padding 5 and widths [100 fixed, 60 auto, 40 auto], wt is
            // 100 and cp is 100 / 2 - 10 = 40 by integer division, giving [100, 100, 80]. cp turns
            // negative when little space is left.
            int cp = wt / maxSpace - padding * 2;

            for (int k = 0; k < fSize; k++) {

                byte type = getIndexEntry(k).flags.widthMode;

                if ((type == -1 || type == -2) && w[k] > 0) {
                    w[k] += cp;
                }
            }
        }

        return w;

    }

    /**
     * Icon for a quick launch section, taken from its first item. A present sortKey maps to id
     * sortKey + 228, like the path icons; otherwise the item's own icon is used, and a missing
     * icon falls back to the fixed id 77. flag scales the result to the screen icon size. A null
     * or empty section yields null.
     */
    public final Object resolveEntry(PreparedItem[] section, boolean flag) {

        if (section != null && section.length > 0) {

            PreparedItem first = section[0];
            Short categoryIndex = first.sortKey;

            Object result = resources.getCustomIcon(categoryIndex != null
                    ? (short) (categoryIndex.shortValue() + 228)
                    : first.icon);

            if (result == null) {
                result = this.resources.getCustomIcon((short) 77);
            }

            if (flag) {
                result = ScreenSearchHelper.scaleBitmap(controller, result,
                        ((AppContext) controller.spiFactory).screen.iconSize);
            }

            return result;
        }

        return null;
    }

    @Override
    public Object getAt(int index) {
        return resources.getCustomIcon(secondaryEntries[index].icon);
    }

    @Override
    public int getWidth(int index) {

        // Returns the row key, which must be an Integer for the unboxing cast to succeed.
        return (Integer) menuItems[index].key;

    }

    @Override
    public String getHint(int index) {
        return primaryEntries[index].subtext;
    }

    @Override
    public Object getCell(int index) {
        return entries[index].key;
    }

    @Override
    public Object getEntryAt(int i) {
        return resources.getCustomIcon(primaryEntries[i].icon);
    }

    @Override
    public int getRowCount() {
        // Returns 0 before advance has filled the section.
        if (secondaryEntries == null) {
            return 0;
        } else {
            return secondaryEntries.length;
        }
    }

    @Override
    public int getIndexCount() {
        return items != null ? items.length : 0;
    }

    @Override
    public int getEntryCount() {
        // Returns 0 both before advance and for empty lists.
        return entries != null && entries.length > 0 ? entries.length : 0;
    }

    @Override
    public int getSize() {
        // Number of levels from rootDepth down to this path, root included. rootDepth 0 and path
        // [a, b] give 3, which is the index range of getSuffix and getNameAt.
        return (path.length + 1) - state.rootDepth;
    }

    @Override
    public int getDepth() {
        if (primaryEntries == null) {
            return 0;
        } else {
            return primaryEntries.length;
        }
    }

    @Override
    public String getCaption() {
        // Footer text, or the footer fallback via valueOrDefault. getLabel does the same for the
        // footer title.
        return StringUtils2.valueOrDefault(config.footerText, config.footerFallback);
    }

    @Override
    public String getLabel() {
        return StringUtils2.valueOrDefault(config.footerTitle, config.footerFallback);
    }

    @Override
    public PreparedSynevelFlags getIndexEntry(int cIndex) {
        // Indices at or past the column count give null instead of throwing.
        return cIndex < getIndexCount() ? items[cIndex] : null;
    }

    @Override
    public ControllerState nextState(int commandId, ControllerEvent cmd) throws Exception {

        switch (commandId) {

            case 241:
                return getParentState();

            case 255:
            // createWaitState returns null when nothing is due, so these commands can yield null
            // instead of a state.
            case 247:
                return createWaitState();

            case 243: {

                Object obj = cmd.getData();

                if (obj == null || !(obj instanceof HotkeyEventData)) {
                    throw new IllegalStateException(
                            "EVT_HOTKEY only process HotkeyEventDataCallback objects: " + commandId
                                    + " " + cmd);
                }

                // The key is upper-cased before the lookup, so only hotkeys registered in upper
                // case match. Any failure of the action is swallowed and the menu stays as it is.
                String key = ((HotkeyEventData) obj).hotKey.toUpperCase();

                if (hotkeys.containsKey(key)) {
                    try {
                        Object id = ((PreparedItem) hotkeys.get(key)).key;

                        return onAction(100, new EventMessage(id));

                    } catch (Exception e) {
                    }
                }

                return this;
            }

            case 244: {

                Object obj = cmd.getData();
                if (obj == null || !(obj instanceof Option)) {
                    throw new IllegalStateException(
                            "EVT_CHANGE in MainMenuCategory only processes ToggleViewEvent objects: "
                                    + commandId + " " + cmd);
                }

                // Flips the style between 1 and 2, so any value other than 1 becomes 1. It then
                // rebuilds through a fresh instance on the same path, which also starts with an
                // empty hotkey table.
                if (isCompressed() && config.mainMenuToggleEnabled) {

                    config.setMainMenuStyle(config.mainMenuStyle == 1 ? 2 : 1);

                } else if (!isCompressed() && config.categoryToggleEnabled) {

                    config.setCategoryStyle(config.categoryStyle == 1 ? 2 : 1);

                }

                return new MainMenuCategory(controller, new PathKey(path));
            }

            case 248:
                // Rebuilds the same path through a fresh instance with new lists and hotkeys.
                return new MainMenuCategory(controller, new PathKey(path));

            case 200: {
                // A silent config uses mode 17, the same mode as the automatic sync in
                // createWaitState and command 230; otherwise mode 1 is used.
                int sMode = config.syncSilent ? 17 : 1;
                return new SyncState2(controller, this, this, this, (byte) sMode, false, null,
                        -1, -1, false);
            }

            case 201:
                return new ControllerStateMenuInfo(controller, this, false);

            case 202:
                return new ControllerStateMenuOptions(controller, this, null);

            case 203:
                return new SystemExitState(0, controller);

            case 204:
                return new ControllerStateMinimized(controller, this);

            case 205:
                return new ControllerStateMenuTest(controller);

            case 230:
                return new SyncState2(controller, this, this, this, (byte) 17, false, null,
                        -1, -1, false);

            case 231:
                return new LogoutState(controller, this);

            case 232: {
                // Starts the next synevel only when one is due; otherwise the menu stays.
                Integer timeout = controller.synevelService.getNextExpiry();

                if (timeout != null) {
                    return new MenuStartSynevelState(controller, this, timeout);
                }

                return this;
            }

            default:
                return this;
        }
    }

    @Override
    public String toString() {
        return "ControllerStateMainMenuAndCategory [" + StringUtils2.arrayToString(path) + "]";
    }

    @Override
    public ValueProvider getImageProvider() {
        // The image, value and paint providers all come from the same customization value
        // provider.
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
    public Object getOrientation(int id) {
        return getProperty(id);
    }

    @Override
    public boolean isScrollbarVisible() {
        return config.scrollbarPersists;
    }

    @Override
    public ValueProvider getPaintProvider() {
        return getValueProvider();
    }
}
