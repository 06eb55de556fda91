/*
 * Keeps every loaded synevel in itemsById and files its muid in a category tree (cacheTree),
 * remembering in partsById the path it was filed under so that it can be taken out again. reload
 * rebuilds both from the store's headers. addItem, unloadItem, itemChanged and update keep the map
 * and tree in step under lock and raise needsRefresh, which the next resetState turns into a
 * rebuild. The menu builders read the tree and decode titles through the resolver that open caches
 * until close. pendingById queues pushed synevels, pathStack records starts, and expiryById
 * schedules restarts read by getTimeoutMillis and getNextExpiry.
 */
package app.list;

import app.access.DataAccessManager;
import app.core.AppContext;
import app.dispatch.AppConfig;
import app.dispatch.ControllerState;
import app.dispatch.EventHandler;
import app.dispatch.Host;
import app.dispatch.StartupDelegate;
import app.manager.ServiceManager;
import app.masterdata.ExtendedSynevel;
import app.masterdata.Synevel;
import app.result.ResultSettings;
import app.store.AbstractRecordStore;
import app.storage.SynevelStore;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import cipher.ActionResolver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import navigation.SynevelState;

/**
 * The synevels on this device: every loaded synevel by muid, the category tree built from their
 * category paths, the synevels queued for a sync, the history of started synevels and the times
 * at which synevels are due to start again.
 */
public class ListManager {
    public final ServiceManager session;
    public final AbstractRecordStore dataAccess;
    public final StartupDelegate errorDelegate;
    public final AppConfig config;
    public final ResultSettings spiFactory;
    public final EventHandler propProxy;
    public final Host screenManager;

    /**
     * Held by reload, addItem, unloadItem, itemChanged and the queue methods, so a rebuild and an
     * addition do not interleave in the map and the tree; the lookup and expiry methods do not
     * take it.
     */
    public final Object lock = new Object();
    /** Loaded synevels by muid (Integer to Synevel). */
    public final Hashtable itemsById = new Hashtable();
    /** Synevels announced by push notifications and queued for a sync, by muid (ExtendedSynevel). */
    public final Hashtable pendingById = new Hashtable();
    /**
     * Sync mode asked for by the queued synevels; counts only while pendingById holds any. Mode 4
     * syncs the queued synevels by their ids.
     */
    public int pendingState = 0;
    /** Time (ms) of the last push notification that named synevels. */
    public long lastCheckTime = 0L;
    /** Whether the list takes part in the session (set at login, cleared at logout). */
    public boolean enabled = true;
    /** Muids of the started synevels, the running one on top. */
    public final Stack pathStack = new Stack();
    /**
     * The root node; reload swaps in a fresh one rather than emptying this one.
     */
    public HierarchicalCategoryState cacheTree = new HierarchicalCategoryState();
    /** Data access of the synevel started last, until it is released. */
    public DataAccessManager currentPerform = null;
    /**
     * Starts true so that the first resetState loads the list; every change sets it and only a
     * completed reload clears it.
     */
    public boolean needsRefresh = true;
    public boolean modified = false;
    /**
     * Becomes true after the first completed reload and stays so; isAvailable reports it.
     */
    public boolean loaded = false;
    /** Number of path parts above the menu that the application starts in. */
    public int rootDepth = 0;
    /** Category path of each merged synevel, by muid, so that it can be taken out of the tree. */
    public final Hashtable partsById = new Hashtable();
    /** Time (Long, ms) at which a synevel is due to start again, by muid. */
    public final Hashtable expiryById = new Hashtable();
    public Synevel openSynevel = null;
    public ActionResolver openResolver = null;

    public ListManager(ServiceManager session, AbstractRecordStore dataAccess, StartupDelegate errorDelegate, AppConfig config,
            ResultSettings spiFactory, EventHandler propProxy, Host screenManager) {
        this.session = session;
        this.dataAccess = dataAccess;
        this.errorDelegate = errorDelegate;
        this.config = config;
        this.spiFactory = spiFactory;
        this.propProxy = propProxy;
        this.screenManager = screenManager;
    }

    public void setRefreshMode(boolean refresh) {
        this.needsRefresh = refresh;
    }

    public boolean isAvailable() {
        return loaded;
    }

    /**
     * Reads every synevel of the store again and rebuilds the category tree; without force only
     * when a refresh is due. With clearHistory the history of started synevels is dropped too.
     */
    public void reload(boolean force, boolean clearHistory) throws Exception {
        // resetState calls with force false, so with nothing changed the store is not read again.
        if (!force && !needsRefresh) {
            return;
        }
        synchronized (lock) {
            // partsById is emptied with the map because the old tree is dropped below;
            // removeFromTree then finds no path for the old entries instead of working on the new
            // tree.
            itemsById.clear();
            partsById.clear();
            cacheTree = new HierarchicalCategoryState();
            if (clearHistory) {
                pathStack.removeAllElements();
            }
            // Every muid with a header is read again; muids whose record links or synevel are
            // missing are skipped and so vanish from the list.
            Enumeration ids = dataAccess.getHeaders().keys();
            while (ids.hasMoreElements()) {
                int muid = ((Integer) ids.nextElement()).intValue();
                SynevelStore link = dataAccess.getRecordLinks(muid);
                if (link != null && link.fileIo != null) {
                    addItem(link.fileIo);
                }
            }
            // Cleared only after the loop: each addItem sets needsRefresh again, so clearing it
            // earlier would leave a refresh due right after a rebuild.
            needsRefresh = false;
            loaded = true;
        }
    }

    /** Rebuilds the tree when a refresh is due, before the menu lists are built. */
    public void resetState() {
        try {
            reload(false, false);
        } catch (Exception e) {
            // Failures go to the error delegate instead of the caller, leaving the map and tree as
            // far as the interrupted reload got.
            errorDelegate.reportException(e);
        }
    }

    /** Loads the synevel and files it in the tree under its category path. */
    public void addItem(Synevel synevel) {
        synchronized (lock) {
            // The synevel is loaded through the app's cipher each time it is added, also when it
            // replaces a loaded one.
            synevel.load(((AppContext) spiFactory).cipher, false);
            Integer muid = new Integer(synevel.muid);
            // A muid that is already loaded is first taken out of the tree under its old path, so
            // a synevel whose category moved is not filed twice.
            if (itemsById.containsKey(muid)) {
                removeFromTree(muid);
            }
            itemsById.put(muid, synevel);
            mergeIntoTree(synevel);
            modified = true;
            needsRefresh = true;
        }
    }

    public void unloadItem(Synevel synevel) {
        synchronized (lock) {
            Integer muid = new Integer(synevel.muid);
            // The tree goes first, while partsById still holds the path; dropping the expiry entry
            // means an unloaded synevel is no longer reported as due.
            removeFromTree(muid);
            itemsById.remove(muid);
            expiryById.remove(muid);
            modified = true;
            needsRefresh = true;
        }
    }

    /** Files a changed synevel again, so that the tree shows its new path and flags. */
    public void itemChanged(Synevel synevel) {
        synchronized (lock) {
            Integer muid = new Integer(synevel.muid);
            removeFromTree(muid);
            // Only a loaded synevel is filed again, from the values the object already holds; for
            // an unknown muid the call just drops any stale path and flags a refresh.
            if (itemsById.containsKey(muid)) {
                mergeIntoTree(synevel);
            }
            needsRefresh = true;
        }
    }

    /** Reads the named synevels from the store again; ones that are gone are unloaded. */
    public void refreshItems(Enumeration ids, boolean notify) throws Exception {
        while (ids.hasMoreElements()) {
            update((Integer) ids.nextElement(), notify);
        }
    }

    public void update(Integer muid, boolean notify) throws Exception {
        // A synevel still in the store replaces the loaded one through addItem; one that is gone
        // is unloaded if it was loaded, and a gone muid that was never loaded changes nothing but
        // what notify sets.
        SynevelStore link = dataAccess.getRecordLinks(muid.intValue());
        if (link != null && link.fileIo != null) {
            addItem(link.fileIo);
        } else {
            Synevel old = (Synevel) itemsById.get(muid);
            if (old != null) {
                unloadItem(old);
            }
        }
        if (notify) {
            needsRefresh = true;
        }
    }

    /** A tag of a synevel was renamed or removed: the lists show it only after a refresh. */
    public void dispatchEvent(long uid, String newName, int code) {
        needsRefresh = true;
    }

    public void clearPending() {
        synchronized (lock) {
            pendingById.clear();
            pendingState = 0;
            modified = true;
        }
    }

    /** A push notification announced the synevel: it is queued, and the menu syncs it. */
    public void handleItem(ExtendedSynevel item, boolean active) {
        synchronized (lock) {
            // A second notification for the same muid replaces the queued entry; any queued
            // synevel switches the mode to 4, whatever active says.
            pendingById.put(new Integer(item.muid), item);
            pendingState = 4;
            modified = true;
        }
    }

    /** A push notification withdrew the synevel: it is no longer queued. */
    public void hideItem(int muid, boolean active) {
        synchronized (lock) {
            // modified is raised only when an entry was really removed, so withdrawing a muid that
            // is not queued leaves the lists untouched.
            if (pendingById.remove(new Integer(muid)) != null) {
                modified = true;
            }
        }
    }

    public void setActive(boolean active) {
        this.enabled = active;
    }

    /** Reads the list again at once, e.g. after the language changed. */
    public void refresh() {
        // The flag is set first so that resetState's unforced reload does run; the history is kept
        // because clearHistory is false.
        needsRefresh = true;
        resetState();
    }

    public boolean isQueued(int muid) {
        return pendingById.containsKey(new Integer(muid));
    }

    public boolean isInHistory(int muid) {
        return pathStack.contains(new Integer(muid));
    }

    public void pushHistory(Integer muid) {
        pathStack.push(muid);
    }

    /**
     * Opens the synevel's data and builds the state that runs it; every successor is the given
     * state. The synevel joins the history.
     */
    public SynevelState startSynevel(int muid, ControllerState fallbackState) throws Exception {
        DataAccessManager store = new DataAccessManager(session, muid, 0, 0, new byte[0][]);
        // A store without a local cipher means no key: it is disposed before throwing so that no
        // opened store is left behind, and nothing joins the history.
        if (store.localCipher == null) {
            store.dispose();
            throw new IllegalStateException("No key for synevel " + muid);
        }
        SynevelState state = new SynevelState(session, fallbackState, fallbackState, fallbackState, config, store,
                errorDelegate, spiFactory, (byte) 0, null);
        // Set only after the state was built, so a failing constructor leaves currentPerform and
        // the history as they were.
        currentPerform = store;
        pushHistory(new Integer(muid));
        return state;
    }

    public void releaseCurrentPerform() {
        if (currentPerform != null) {
            currentPerform.release();
        }
    }

    /**
     * Sets when the synevel is due to start again: its interval (bonus, in minutes) from now. A
     * synevel without an interval, or with remove set, is no longer due.
     */
    public void updateExpiry(Integer muid, boolean remove) {
        Synevel synevel = (Synevel) itemsById.get(muid);
        // An unknown synevel or one with flags 1 counts as having no interval. Example: bonus 15
        // gives now plus 15 × 60000 = 900000 ms, computed in long.
        short interval = (synevel == null || synevel.flags == 1) ? 0 : synevel.bonus;
        if (remove || interval <= 0) {
            expiryById.remove(muid);
        } else {
            expiryById.put(muid, new Long(System.currentTimeMillis() + interval * 60000L));
        }
    }

    /** Milliseconds until the next synevel is due (negative when overdue), or null if none is. */
    public Integer getTimeoutMillis(boolean afterSync) {
        Integer muid = findEarliestExpiry();
        if (muid == null) {
            return null;
        }
        long remaining = ((Long) expiryById.get(muid)).longValue() - System.currentTimeMillis();
        // The remaining time is clamped into int range: 3 days left is 259200000 ms and passes, 30
        // days is 2592000000 ms and comes back as Integer.MAX_VALUE; an overdue synevel gives a
        // negative value.
        return new Integer((int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, remaining)));
    }

    /** The muid of the synevel that is due within a second, taken off the due list; else null. */
    public Integer getNextExpiry() {
        Integer muid = findEarliestExpiry();
        // Only the earliest entry is checked. It counts as due when at most 1000 ms remain,
        // overdue included, and is removed so that it is returned once; it stays off the due list
        // until updateExpiry schedules it again.
        if (muid == null || ((Long) expiryById.get(muid)).longValue() - System.currentTimeMillis() > 1000) {
            return null;
        }
        expiryById.remove(muid);
        return muid;
    }

    public Integer findEarliestExpiry() {
        Integer best = null;
        long bestTime = Long.MAX_VALUE;
        Enumeration keys = expiryById.keys();
        while (keys.hasMoreElements()) {
            Integer muid = (Integer) keys.nextElement();
            long time = ((Long) expiryById.get(muid)).longValue();
            // Strict less-than keeps the first of equal times in Hashtable enumeration order,
            // which is not fixed; an empty table returns null.
            if (time < bestTime) {
                bestTime = time;
                best = muid;
            }
        }
        return best;
    }

    /** The node at the category path (the root for null), or null if there is none. */
    public HierarchicalCategoryState findNode(String[] path) {
        HierarchicalCategoryState node = cacheTree;
        if (path != null) {
            // The walk stops at the first missing level and returns null; an empty path returns
            // the root.
            for (int i = 0; i < path.length && node != null; i++) {
                node = node.getChild(path[i]);
            }
        }
        return node;
    }

    /** The list entry of an enabled synevel; hidden synevels only when asked for. */
    public PreparedSynevel findSynevel(Integer muid, boolean includeHidden) {
        Synevel synevel = (Synevel) itemsById.get(muid);
        if (synevel == null || !synevel.enabled || (synevel.hidden && !includeHidden)) {
            return null;
        }
        // The finally drops the cached resolver after the entry is built, so the title, subtitle
        // and hotkey share one openCipher call and no resolver outlives the lookup.
        try {
            String title = getTitle(synevel, null);
            return new PreparedSynevel(synevel.muid, title, getSubtitle(synevel, null), getHotkey(synevel, null),
                    synevel.codeB, getPriority(synevel, null), null, null, false);
        } finally {
            close();
        }
    }

    /** The entries of a quick launch section (the extension mode) filed at the path. */
    public PreparedItem[] getQuickLaunchItems(byte section, String[] path) {
        HierarchicalCategoryState node = findNode(path);
        Vector found = new Vector();
        if (node != null) {
            // Only the node's hiddenIds are searched, filtered by extCodeA equal to the section;
            // findSynevel is asked to include hidden synevels but still drops disabled ones.
            for (int i = 0; i < node.hiddenIds.size(); i++) {
                Integer muid = (Integer) node.hiddenIds.elementAt(i);
                Synevel synevel = (Synevel) itemsById.get(muid);
                if (synevel != null && synevel.extCodeA == section) {
                    PreparedSynevel item = findSynevel(muid, true);
                    if (item != null) {
                        found.addElement(item);
                    }
                }
            }
        }
        PreparedItem[] items = new PreparedItem[found.size()];
        found.copyInto(items);
        ValueUtils.sortArray(items, 0, items.length - 1, null);
        return items;
    }

    /** The category tree below the path, for the side navigation; subcategories expanded when asked. */
    public PreparedMenuHierarchy getIndex(String[] path, String filter, boolean expandAll) {
        String[] parts = path == null ? new String[0] : path;
        HierarchicalCategoryState node = findNode(parts);
        if (node == null) {
            return null;
        }
        return buildIndex(node, parts, filter, expandAll);
    }

    public PreparedMenuHierarchy buildIndex(HierarchicalCategoryState node, String[] parts, String filter, boolean expandAll) {
        short icon = node.icon == null ? 0 : (short) (node.icon.shortValue() + 228);
        // The root, with an empty path, takes the sync helper's root title instead of a node name;
        // the node's visible item count goes both into the path key and into the shown count.
        PreparedMenuHierarchy entry = new PreparedMenuHierarchy(session.synevelManager, new PathKey(parts, new Integer(node.countVisibleItems())),
                parts.length == 0 ? session.syncHelper.getRootTitle() : node.name, node.subtext, new Integer(node.countVisibleItems()), null, icon, 0,
                node.voiceCommand, false);
        // getSubPaths looks the node up again from the root by parts, and the filter is applied at
        // every level, so a subcategory whose name does not contain it is left out with all below
        // it.
        PathKey[] subPaths = getSubPaths(parts, filter);
        entry.children = new PreparedMenuHierarchy[subPaths.length];
        for (int i = 0; i < subPaths.length; i++) {
            String[] childParts = subPaths[i].parts;
            // The last part of each sub path is the child's key under this node, so getChild finds
            // the node that getSubPaths counted.
            entry.children[i] = buildIndex(node.getChild(childParts[childParts.length - 1]), childParts, filter, expandAll);
        }
        // The root is always shown expanded.
        entry.expanded = expandAll || parts.length == 0;
        return entry;
    }

    /** The paths of the visible subcategories with items, each with its item count. */
    public PathKey[] getSubPaths(String[] path, String filter) {
        String[] parts = path == null ? new String[0] : path;
        HierarchicalCategoryState node = findNode(parts);
        Vector found = new Vector();
        if (node != null) {
            Enumeration keys = node.getVisibleChildren().keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                HierarchicalCategoryState child = node.getChild(key);
                int count = child.countVisibleItems();
                // Empty categories are left out. The filter is a case-sensitive substring test on
                // the shown name; with a filter set, a child without a name is left out.
                if (count > 0 && (filter == null || (child.name != null && child.name.indexOf(filter) >= 0))) {
                    String[] childParts = new String[parts.length + 1];
                    System.arraycopy(parts, 0, childParts, 0, parts.length);
                    childParts[parts.length] = key;
                    found.addElement(new PathKey(childParts, new Integer(count)));
                }
            }
        }
        PathKey[] result = new PathKey[found.size()];
        found.copyInto(result);
        return result;
    }

    public String getTitle(Synevel synevel, Object context) {
        ActionResolver resolver = open(synevel);
        // Without a resolver the fixed text ENCRYPTED is shown instead of a title.
        return resolver == null ? "ENCRYPTED" : synevel.decodeTitle(resolver);
    }

    public String getSubtitle(Synevel synevel, Object context) {
        ActionResolver resolver = open(synevel);
        return resolver == null ? null : synevel.decodeDesc(resolver);
    }

    /** The label bytes carry the hotkey, under key tag 3. */
    public String getHotkey(Synevel synevel, Object context) {
        ActionResolver resolver = open(synevel);
        // The hotkey is decoded with the synevel's key followed by the byte 3 as extra input, as
        // decodeRows does for the tree rows with their tags.
        return resolver == null ? null : resolver.transformToString(synevel.labelBytes, StringUtils2.concatTwo(synevel.key, new byte[] { 3 }));
    }

    public int getPriority(Synevel synevel, Object context) {
        return synevel.level;
    }

    public long getTimestamp(Synevel synevel, Object context) {
        return synevel.timeStamp;
    }

    /** The resolver of the synevel looked at, kept until close(). */
    public ActionResolver open(Synevel synevel) {
        // Compared by reference: asking again for the same object reuses the resolver; another
        // object, even with the same muid, opens a new one.
        if (openSynevel != synevel) {
            openSynevel = synevel;
            openResolver = session.openCipher(synevel);
        }
        return openResolver;
    }

    public void close() {
        openSynevel = null;
        openResolver = null;
    }

    /**
     * Files the synevel's muid under its category path. The rows give per level the key (tag 1),
     * the shown name (tag 5), subtext (tag 6) and voice command (tag 7); an encrypted synevel
     * whose key is not at hand goes to the root.
     */
    public void mergeIntoTree(Synevel synevel) {
        ActionResolver resolver = session.openCipher(synevel);
        // Without a resolver or key parts the path is empty and the synevel is filed at the root;
        // n, the path length, sizes every row array passed on.
        String[] parts = resolver == null || synevel.keyParts == null ? new String[0] : synevel.decodeParts(resolver);
        int n = parts.length;
        String[] names = decodeRows(resolver, synevel, synevel.valueParts, 5, n);
        String[] subtexts = decodeRows(resolver, synevel, synevel.hints, 6, n);
        String[] voiceCommands = decodeRows(resolver, synevel, synevel.tags, 7, n);
        for (int i = 0; i < n; i++) {
            // A level with no decoded shown name is shown by its key.
            if (names[i] == null) {
                names[i] = parts[i];
            }
        }
        // Per-level arrays that are missing or shorter than the path are replaced by zero-filled
        // or empty ones of length n, so mergeChild can read every level; e.g. levels of length 1
        // on a path of 2 becomes two zeros.
        cacheTree.mergeChild(parts, names, subtexts, fill(synevel.levels, n), fill(synevel.kinds, n), fill(synevel.sizes, n),
                voiceCommands, synevel.labels != null && synevel.labels.length >= n ? synevel.labels : new String[n],
                synevel.selected != null && synevel.selected.length >= n ? synevel.selected : new boolean[n], synevel,
                synevel.serial);
        // The path is kept as filed, so removeFromTree takes the synevel out of the right node
        // even after its category path changed.
        partsById.put(new Integer(synevel.muid), parts);
    }

    public void removeFromTree(Integer muid) {
        String[] parts = (String[]) partsById.remove(muid);
        if (parts != null) {
            cacheTree.removeChild(parts, muid);
        }
    }

    public static String[] decodeRows(ActionResolver resolver, Synevel synevel, byte[][] rows, int tag, int n) {
        String[] out = new String[n];
        if (resolver != null && rows != null) {
            byte[] aux = StringUtils2.concatTwo(synevel.key, new byte[] { (byte) tag });
            // Rows beyond the row count stay null: with n 3 and two rows, out[2] is null; without
            // a resolver or rows all n are null.
            for (int i = 0; i < n && i < rows.length; i++) {
                out[i] = resolver.transformToString(rows[i], aux);
            }
        }
        return out;
    }

    public static byte[] fill(byte[] values, int n) {
        // An array shorter than n is dropped whole, not padded.
        return values != null && values.length >= n ? values : new byte[n];
    }

    @Override
    public String toString() {
        return new StringBuilder("ListManager=[items=").append(itemsById.size()).append("; pending=")
                .append(pendingById.size()).append("; history=").append(pathStack).append("]").toString();
    }
}
