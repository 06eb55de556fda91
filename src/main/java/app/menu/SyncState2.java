/*
 * Runs a client–server sync and reports its progress. The first advance() starts the sync manager.
 * Later calls poll it until it is idle, then choose one of three target states from the final
 * state and received count. The chosen state is either returned directly or wrapped in a
 * SyncDoneState with statistic rows. While the sync runs, refreshRows() turns the manager's
 * counters into SyncIndicatorInfo rows in itemsByKey and records new and updated keys in addedKeys
 * and changedKeys. updateScreen() applies those keys to a SyncStatusScreen and then clears both
 * lists, so they hold only changes since the last screen update.
 */
package app.menu;

import android.widget.TextView;

import config.AnswerTypes;
import app.access.DataAccessManager;
import app.client.ClientProxy;
import app.core.AppContext;
import app.core.Translator;
import app.customization.CustomizationManager;
import app.dispatch.AttributeSource;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.dispatch.Level;
import app.focus.events.EventHandler;
import app.focus.events.Sequenced;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.resolver.Scorer;
import app.screen.ScreenManager;
import app.screen.SyncStatusScreen;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.sync.SyncManager;
import app.table.Descriptor;
import app.table.Item;
import app.ui2.Dimens;
import app.util3.StringUtils2;
import app.wrapper.SectionAdapter;
import app.syncindicator.IndicatorView;
import listeners.StatusListener;
import events.Model;
import survey.validation.AnswerValidator;
import app.sync.SyncIndicatorInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ControllerState responsible for synchronization between client and server
 */
public class SyncState2 implements ControllerState, Item, EventHandler {
    public final ServiceManager managerFactory;
    public final AppSettings settings;

    public final CustomizationManager context;

    public final Translator strings;

    public final AttributeSource navigator;

    public final SyncManager syncManager;

    /**
     * the state to visit after a sync operation that received nothing new
     */
    public final ControllerState stateNoChange;

    /**
     * the state to visit after a sync operation that received new items
     */
    public final ControllerState stateNewMovelets;

    /**
     * the state to visit if the sync ended with a status of 276 or higher
     */
    public final ControllerState stateCancel;

    /**
     * true until the sync operation has been started
     */
    public boolean syncInProgress;

    /**
     * If this field is true, the "done screen" is always shown after the sync operation
     */
    public final boolean skipCheck;

    /**
     * the sync action code
     */
    public final byte actionCode;

    /**
     * the synevelIds to be synced
     */
    public final int[] ids;

    /**
     * Passed unchanged to start2() together with ids and the range.
     */
    public final DataAccessManager syncOptions;

    /**
     * the sync manager's state read by the last call of advance()
     */
    public int version = 0;
    /**
     * When true, a final state other than 266 always leads to the done screen instead of a direct
     * transition.
     */
    public final boolean autoSync;
    
    /**
     * Passed to SyncDoneState as its finishing flag, and it raises getPriority() to 20.
     */
    public final boolean compact;
    
    /**
     * primaryAction backs getOriginType(), secondaryAction backs getLimitType(), tertiaryAction
     * backs getEnd(), and closeAction backs getStart(). The done state receives primary, tertiary
     * and close.
     */
    public final Point2 primaryAction; 
    public final Point2 secondaryAction;
    public final Point2 tertiaryAction;
    
    public final Point2 closeAction;
    /**
     * The back button state last sent to the screen; updateScreen() calls the screen only when
     * wantsWait differs from it.
     */
    public boolean backButtonEnabled = true;
    /**
     * The range bounds are only forwarded to start2().
     */
    public final int rangeStart; 
    public final int rangeEnd;
    
    /*
     * FIELDS FOR EXTENDED STATISTICS DISPLAY
     */
    public final boolean showStatistics;

    /**
     * Controls the sync attempts row and, when set, seeds it with 0 in the constructor.
     */
    public final boolean showBytesRow;

    /**
     * When set, a single TOTAL row replaces the received, sent, skipped and events rows.
     */
    public final boolean showTotalRow;

    /**
     * When set, a single TRANSFER_TOTAL row replaces the upload, download, delete and error rows.
     */
    public final boolean showCombinedRow;

    /**
     * Byte key to row; copies made by the copy constructor share this same table.
     */
    public final Hashtable itemsByKey;

    /**
     * Keys whose rows were created since the last updateScreen(); these get a new indicator view.
     */
    public final Vector addedKeys;

    /**
     * Keys in the order their rows were first created; advance() uses this order for the
     * done-state rows.
     */
    public final Vector visibleKeys;

    /**
     * Keys whose existing rows got a new value since the last updateScreen(); only their counter
     * text is refreshed.
     */
    public final Vector changedKeys;

    /**
     * FALSE at first, TRUE after a cancel request, and null once updateScreen() has shown the hard
     * cancel caption. getCaption() treats null like TRUE.
     */
    public volatile Boolean syncFlag;

    /**
     * Row key to label; collectTitles() lists its values in the Hashtable's enumeration order.
     */
    public final Hashtable titles;

    public int[] cachedIndexes;

    public String lastText;

    public int dotCount;

    /**
     * creates a new instance of this class
     * @param managerFactory gives access to application data.
     * @param stateNewMovelets the state to be transferred to if new items were received during sync
     * @param stateNoChange the state to be transferred to if nothing new was received during sync
     * @param stateCancel the state to be transferred to if the sync ended with a status of 276 or higher
     * @param actionCode the sync action code
     * @param ids array of moveletids to be synced
     */
    public SyncState2(ServiceManager managerFactory, ControllerState stateNewMovelets, ControllerState stateNoChange, ControllerState stateCancel, byte actionCode, int[] ids, int rangeStart, int rangeEnd, boolean autoSync)
    {
    	// Delegates with compact false and no sync options.
    	this(managerFactory, stateNewMovelets, stateNoChange, stateCancel, actionCode, false, ids, null, rangeStart, rangeEnd, autoSync);
    }
    
    public SyncState2(ServiceManager managerFactory, ControllerState stateNewMovelets, ControllerState stateNoChange, ControllerState stateCancel, byte actionCode, boolean compact, DataAccessManager syncOptions, int rangeStart, int rangeEnd, boolean autoSync)
    {
        // Delegates with no ids, leaving the sync options to describe what is synced.
        this(managerFactory, stateNewMovelets, stateNoChange, stateCancel, actionCode, compact, null, syncOptions, rangeStart, rangeEnd, autoSync);
    }

    /**
     * creates a new instance of this class
     * @param managerFactory gives access to application data.
     * @param stateNewMovelets the state to be transferred to if new items were received during sync
     * @param stateNoChange the state to be transferred to if nothing new was received during sync
     * @param stateCancel the state to be transferred to if the sync ended with a status of 276 or higher
     * @param actionCode the sync action code
     * @param ids array of moveletids to be synced
     */
    public SyncState2(ServiceManager managerFactory, ControllerState stateNewMovelets, ControllerState stateNoChange, ControllerState stateCancel, byte actionCode, boolean compact, int[] ids, DataAccessManager syncOptions, int rangeStart, int rangeEnd, boolean autoSync)
    {
        super();
        this.managerFactory = managerFactory;
        this.settings = this.managerFactory.syncHelper;
        this.context = this.managerFactory.synevelManager;
        this.strings = this.managerFactory.platform;
        this.navigator = this.managerFactory.propProxyDelegate;
        this.syncManager = managerFactory.syncManager;
        this.stateNewMovelets = stateNewMovelets;
        this.stateNoChange = stateNoChange;
        this.stateCancel = stateCancel;
        this.syncInProgress = true;
        this.compact = compact;
        this.actionCode = actionCode;
        this.ids = ids;
        this.syncOptions = syncOptions;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.autoSync = autoSync;
        // Action codes 17 to 20 never force the done screen, while 49 and every other code follow
        // their own settings.
        switch(actionCode){
            case 17:
            case 18:
            case 19:
            case 20:    
                this.skipCheck = false;
                break;
            case 49:
                this.skipCheck = settings.onlineSyncShowResult;
                break;
            default:
                this.skipCheck = settings.syncSilentShowResult;
                break;
        }
        
        this.primaryAction = new Point2((byte)1, (byte)1, this.context.customOptions.getDefaultColor());
        
        this.secondaryAction = new Point2((byte)1, (byte)0, this.managerFactory.synevelManager.customOptions.getAlternateColor());
        this.tertiaryAction = new Point2((byte)1, (byte)0, this.managerFactory.synevelManager.customOptions.getDefaultColor());
        this.closeAction = new Point2((byte)0, (byte)0, this.managerFactory.synevelManager.customOptions.getDefaultColor());

        /*
                 * INITIALIZE DYNAMIC DISPLAY
                 */
        showStatistics = settings.showStatistics;
        showBytesRow = settings.syncCounterSyncCyclesEnabled;
        showTotalRow = settings.syncCounterDownloadsAccumulated;
        showCombinedRow = settings.syncCounterUploadsAccumulated;
        itemsByKey = new Hashtable();
        addedKeys = new Vector();
        visibleKeys = new Vector();
        changedKeys = new Vector();
        syncFlag = Boolean.FALSE;

        Hashtable result3 = new Hashtable();
        result3.put(SyncIndicatorInfo.ATTEMPTS, settings.syncCounterSyncCycleLabel);
        result3.put(SyncIndicatorInfo.RECEIVED, settings.synevelDeletesLabel);
        result3.put(SyncIndicatorInfo.SENT, settings.synevelUpdatesLabel);
        result3.put(SyncIndicatorInfo.SKIPPED, settings.synevelDeletesLabel);
        result3.put(SyncIndicatorInfo.UPLOADS, settings.replyUploadsLabel);
        result3.put(SyncIndicatorInfo.DOWNLOADS, settings.dataContainerUploadsLabel);
        result3.put(SyncIndicatorInfo.DELETES, settings.messageUploadsLabel);
        result3.put(SyncIndicatorInfo.EVENTS, settings.masterDataDownloadsLabel);
        result3.put(SyncIndicatorInfo.ERRORS, settings.masterDataUploadsLabel);
        result3.put(SyncIndicatorInfo.BYTES, settings.downloadsTextValue);
        result3.put(SyncIndicatorInfo.TOTAL, settings.downloadsLabelValue);
        result3.put(SyncIndicatorInfo.TRANSFER_TOTAL, settings.uploadsLabel);
        titles = result3;
        // The attempts row is put directly into itemsByKey and visibleKeys with the value 0 before
        // any counter is read. It is not put into addedKeys.
        if (this.showStatistics && this.showBytesRow)
        {
            Byte a_key = SyncIndicatorInfo.ATTEMPTS;
            itemsByKey.put(a_key, new SyncIndicatorInfo(a_key, Long.toString(0L), (String) titles.get(a_key)));
            visibleKeys.addElement(a_key);
        }
        lastText = null;
        dotCount = 0;
    }

    /**
     * Makes a copy that shares itemsByKey, visibleKeys and titles but starts with empty addedKeys
     * and changedKeys. version and backButtonEnabled are not copied and start at 0 and true.
     */
    public SyncState2(SyncState2 synchronizationState, boolean isCompact) {
        super();
        this.managerFactory = synchronizationState.managerFactory;
        this.settings = synchronizationState.settings;
        this.context = synchronizationState.context;
        this.strings = synchronizationState.strings;
        this.navigator = synchronizationState.navigator;
        this.syncManager = synchronizationState.syncManager;
        this.stateNewMovelets = synchronizationState.stateNewMovelets;
        this.stateNoChange = synchronizationState.stateNoChange;
        this.stateCancel = synchronizationState.stateCancel;
        this.syncInProgress = synchronizationState.syncInProgress;
        this.autoSync = synchronizationState.autoSync;
        this.skipCheck = synchronizationState.skipCheck;
        this.compact = isCompact;
        this.actionCode = synchronizationState.actionCode;
        this.ids = synchronizationState.ids;
        this.syncOptions = synchronizationState.syncOptions;
        this.rangeStart = synchronizationState.rangeStart;
        this.rangeEnd = synchronizationState.rangeEnd;
        
        this.showStatistics = synchronizationState.showStatistics;
        this.titles = synchronizationState.titles;
        this.showBytesRow = synchronizationState.showBytesRow;
        this.showTotalRow = synchronizationState.showTotalRow;
        this.showCombinedRow = synchronizationState.showCombinedRow;
        this.itemsByKey = synchronizationState.itemsByKey;
        this.addedKeys = new Vector();
        this.changedKeys = new Vector();
        this.visibleKeys = synchronizationState.visibleKeys;
        this.syncFlag = synchronizationState.syncFlag;
        this.cachedIndexes = synchronizationState.cachedIndexes;
        
        this.primaryAction = synchronizationState.primaryAction;
        this.secondaryAction = synchronizationState.secondaryAction;
        this.closeAction = synchronizationState.closeAction;
        this.tertiaryAction = synchronizationState.tertiaryAction;
        this.lastText = synchronizationState.lastText;
        this.dotCount = synchronizationState.dotCount;
    }

    public final boolean isInCompactState()
    {
        // Only codes above 16 can be compact. For example, 17 with syncSilent set is compact,
        // while 16 never is.
        return actionCode > 16 && settings.syncSilent;
    }

    /**
     * Starts the sync operation on the first call, afterwards waits for it to finish
     * and then moves on to the next state.
     */
    @Override
    public ControllerState advance() {
        if (actionCode == 0) {
            // Action code 0 returns the no-change target without ever touching the sync manager.
            return stateNoChange;
        }
        final SyncManager syncManager = this.syncManager;
        // The state is read before entering the synchronized block; the idle branch reads it again,
        // as the worker sets its final state before it ends.
        final int newVersion = syncManager.state;
        this.version = newVersion;
        // Starting the sync and checking for the end are done while holding the manager's monitor.
        synchronized (syncManager) {
            if (syncInProgress) {
                // The progress dialog is shown only on the first call, when syncs are silent or
                // when an online sync (49) always shows progress.
                if (settings.syncSilent
                        || (actionCode == 49 && settings.onlineSyncShowProgressAlways)) {
                    final ServiceManager managerFactory = this.managerFactory;
                    ((ScreenManager) managerFactory.screenManager).showDialog(managerFactory.platform.getText("sync-title"),
                            new SectionAdapter(managerFactory.synevelManager, managerFactory.syncHelper));
                }
                syncManager.start2(actionCode, ids, syncOptions, rangeStart, rangeEnd);
                // Cleared right after start2(), so every later call only polls.
                syncInProgress = false;
            } else if (syncManager.isIdle()) {
                this.version = syncManager.state;
                ControllerState statusUpdate;
                // For example, state 280 goes to the cancel target; state 266 goes to the
                // new-movelets target with 3 received items and to the no-change target with 0.
                if (version >= 276) {
                    statusUpdate = stateCancel;
                } else if (syncManager.receivedCount > 0) {
                    statusUpdate = stateNewMovelets;
                } else {
                    statusUpdate = stateNoChange;
                }
                // The target is returned directly unless a condition forces the done screen:
                // skipCheck is set, a compact state ends in a state other than 266, or autoSync
                // ends in a state other than 266.
                if (!skipCheck && !(isInCompactState() && syncManager.state != 266)
                        && (!autoSync || syncManager.state == 266)) {
                    return statusUpdate;
                }
                final SyncIndicatorInfo[] rows;

                // Above 798 the done screen gets no rows; otherwise the counters are refreshed
                // once more and copied in visibleKeys order.
                if (version > 798) {
                    rows = new SyncIndicatorInfo[0];
                } else {
                    refreshRows(true);

                    final int size = visibleKeys.size();

                    rows = new SyncIndicatorInfo[size];

                    for (int a_i = 0; a_i < size; a_i++) {
                        rows[a_i] = (SyncIndicatorInfo) itemsByKey
                                .get((Byte) visibleKeys
                                        .elementAt(a_i));
                    }
                }
                // Passing compact as the finishing flag makes a compact sync move through the done
                // state on its first advance().
                return new SyncDoneState(managerFactory, statusUpdate, compact,
                        rows,
                        cachedIndexes, primaryAction, tertiaryAction, closeAction,
                        collectTitles());
            }
            // While the sync is still running, each poll refreshes the rows so that updateScreen()
            // can show changes.
            if (showStatistics) {
                refreshRows(false);
            }
            return this;
        }
    }

    /**
     * @return the current status text followed by zero to three dots, one more on each call;
     * the dots restart when the status text changes
     */
    @Override
    public String getLabel() {
        final boolean resetDots;
        // For example, with the text unchanged, successive calls give 0, 1, 2 and 3 dots. At
        // dotCount 4 the dots reset to 0, and a new text also resets them. Any "..." in the status
        // text is removed first.
        final String sub = syncManager.getStatusText(false);
        if (!StringUtils2.isSameText(lastText, sub) || (dotCount % 4) == 0) {
            resetDots = true;
        } else {
            resetDots = false;
        }
        if (resetDots) {
            dotCount = 0;
        }
        lastText = sub;
        final StringBuffer buffer = new StringBuffer("   ");
        buffer.append(lastText.replace("...", ""));
        for (int a_j = 0; a_j < dotCount; a_j++) {
            buffer.append(".");
        }
        dotCount++;
        return buffer.toString();
    }

    @Override
    public String getSummary() {
        StringBuffer setResult = new StringBuffer("   ");
        // All periods are removed from the status text, then a fixed "... " is appended.
        setResult.append(syncManager.getStatusText(false).replace(".", "") + "... ");
        return setResult.toString();
    }

    @Override
    public StyleState getStyle() {
        return context.customOptions;
    }

    @Override
    public MetricsSource getMetrics() {
        return context.customOptions;
    }

    @Override
    public byte getHeaderSeparatorWeight() {
        return settings.headerSeparatorLineweight;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public byte getHeaderSeparatorStyle() {
        return settings.headerSeparatorLinestyle;
    }

    @Override
    public Point2 getScale() {
        return settings.dialogPopupEditTextStyle;
    }

    @Override
    public Point2 getBounds() {
        return settings.dialogPopupTextStyle;
    }

    @Override
    public Point2 getOffset() {
        return settings.dialogPopupTitleStyle;
    }

    @Override
    public Object getPayload() {
        return context.getCustomIcon((short)450);
    }

    @Override
    public ValueProvider getPaintProvider() {
        return context.observer;
    }

    @Override
    public Point2 getOriginType() {
        return primaryAction;
    }

    @Override
    public Point2 getStart() {
        return closeAction;
    }

    @Override
    public double getRatio() {
        return ((double)settings.fontSizeMultiplicator)/(double)100;
    }

    @Override
    public byte getAlignment() {
        return settings.flagCode;
    }

    @Override
    public byte getFooterSeparatorWeight() {
        return settings.footerSeparatorLineweight;
    }

    @Override
    public Point2 getLimitType() {
        return secondaryAction;
    }

    @Override
    public Point2 getEnd() {
        return tertiaryAction;
    }

    @Override
    public boolean isEnabled() {
        return settings.scrollbarPersists;
    }

    @Override
    public Descriptor getShadow() {
        return settings.createDialogStyleA();
    }

    @Override
    public ValueProvider getValueProvider() {
        return context.observer;
    }

    @Override
    public Point2 getTitleFont()
    {
        return AnswerValidator.createConditionalLimits(false, null, null, null, settings, this.context, ((AppContext) managerFactory.spiFactory).listener);
    }

    @Override
    public Point2 getBackButtonFont()
    {
        return AnswerValidator.createDefaultLimits(null, null, null, settings, this.context, ((AppContext) managerFactory.spiFactory).listener);
    }

    @Override
    public Descriptor getTypeface() {
        return settings.createDialogStyleB();
    }

    @Override
    public Object getScreenTypeIcon()
    {
        context.isInitialized();
        if (settings.showLastError) {
            return context.getCustomIcon((short) 54);
        }
        return null;
    }

    @Override
    public Object getItem(int index)
    {
        return settings.getCustomValueAt(index);
    }

    @Override
    public boolean isAntialiased() {
        return settings.showSubtitle;
    }

    @Override
    public boolean isDithered() {
        return settings.showTitle;
    }

    @Override
    public boolean isScrollbarVisible() {
        return settings.scrollbarPersists;
    }

    @Override
    public byte getFooterSeparatorStyle() {
        return settings.footerSeparatorLinestyle;
    }

    /*
     * TEXT STRINGS AND BUTTON TEXT
     */

    @Override
    public String getTitle()
    {
        return StringUtils2.applyStyle(strings.getText("sync-title"), settings.titleUppercase);
    }

    @Override
    public String getCaption() {
        // The hard cancel label shows once a cancel was requested (TRUE), or after updateScreen()
        // has cleared the flag (null).
        return StringUtils2.applyStyle(
                (syncFlag == null || syncFlag.booleanValue()) ? settings.commandCancelHardLabel : settings.commandCancelLabel,
                settings.uppercaseLabels);
    }

    @Override
    public int getPriority() {
        // A compact sync ranks 20, a compact-state sync 0, and any other sync 4.
        if (compact) {
            return 20;
        }
        if (isInCompactState()) {
            return 0;
        }
        return 4;
    }

    @Override
    public Point2 getOkButtonFont() {
        return AnswerValidator.createAlternateLimits(null, null, null, settings, this.context, ((AppContext) managerFactory.spiFactory).listener);
    }

    @Override
    public Level getSound() {
        return null;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public Point2 getOrigin() {
        return settings.dialogPopupItemTextStyle;
    }

    @Override
    public boolean isVibrate() {
        return false;
    }

    @Override
    public int[] readSpan(int start, int end, Scorer scorer) {
        // Unlike SyncDoneState, this recomputes the weights on every call; the last result is what
        // advance() passes on.
        cachedIndexes = AnswerTypes.columnWeights(scorer, collectTitles(), getEnd(), start, end);
        return cachedIndexes;
    }

    @Override
    public Model getHandler() {
        return this;
    }

    @Override
    public Sequenced getNestedState() {
        // Compact-state syncs have no nested state; otherwise this object handles its own nested
        // updates.
        return isInCompactState() ? null : this;
    }

    public final void refreshRows(final boolean force)
    {
        // Rows exist only with statistics on. Every counter except attempts is added with
        // ignoreZero, so a zero counter creates no row and leaves an existing row's value as it
        // was.
        if (!showStatistics) {
            return;
        }
        if (showBytesRow) {
            putRowValue(SyncIndicatorInfo.ATTEMPTS, syncManager.attempts,
                    settings.syncCounterSyncCycleLabel, false);
        }
        if (showCombinedRow) {
            putRowValue(
                    SyncIndicatorInfo.TRANSFER_TOTAL,
                    syncManager.uploadCount + syncManager.downloadCount
                    + syncManager.deleteCount + syncManager.errorCount, settings.uploadsLabel, true);
        } else {
            putRowValue(SyncIndicatorInfo.UPLOADS, syncManager.uploadCount,
                    settings.replyUploadsLabel, true);
            putRowValue(SyncIndicatorInfo.DOWNLOADS, syncManager.downloadCount,
                    settings.dataContainerUploadsLabel, true);
            putRowValue(SyncIndicatorInfo.DELETES, syncManager.deleteCount,
                    settings.messageUploadsLabel, true);
            putRowValue(SyncIndicatorInfo.ERRORS, syncManager.errorCount,
                    settings.masterDataUploadsLabel, true);
        }
        if (showTotalRow) {
            putRowValue(SyncIndicatorInfo.TOTAL, syncManager.receivedCount + syncManager.sentCount
                    + syncManager.skippedCount
                    + syncManager.events, settings.downloadsLabelValue, true);
        } else {
            putRowValue(SyncIndicatorInfo.RECEIVED, syncManager.receivedCount,
                    settings.synevelDownloadsLabel, true);
            putRowValue(SyncIndicatorInfo.SENT, syncManager.sentCount, settings.synevelUpdatesLabel, true);
            putRowValue(SyncIndicatorInfo.SKIPPED, syncManager.skippedCount,
                    settings.synevelDeletesLabel, true);
            putRowValue(SyncIndicatorInfo.EVENTS, syncManager.events,
                    settings.masterDataDownloadsLabel, true);
        }

        // The BYTES value is turned into kB or MB by putRowValue().
        putRowValue(SyncIndicatorInfo.BYTES, syncManager.lastSeen, settings.downloadsTextValue, true);
        putRowValue(SyncIndicatorInfo.TRANSFER_TOTAL, syncManager.pendingCount, settings.uploadsLabel, true);
    }

    @Override
    public String toString() {
        final StringBuffer buffer = new StringBuffer("ControllerStateSync=[");
        buffer.append("_managerFactory=");
        buffer.append(managerFactory);
        buffer.append(";_targetStateNewMovelets=");
        buffer.append(stateNewMovelets);
        buffer.append("; _targetStateNoChange=");
        buffer.append(stateNoChange);
        buffer.append("; _targetStateCancel=");
        buffer.append(stateCancel);
        buffer.append("]");
        return buffer.toString();
    }

    @Override
    public Integer[] getTimeouts()
    {
        // Asks for a single 900 timeout while the sync runs.
        final Integer[] resultTimeouts = { new Integer(900) };
        return resultTimeouts;
    }

    @Override
    public ControllerState onAction(int busyCode, ControllerEvent setResult) {
        switch (busyCode) {
            case 242:
                // A cancel is ignored while the manager does not want to wait. Otherwise the flag
                // is set before cancel(false), so the next screen update switches the caption.
                if (!syncManager.wantsWait) {
                    return this;
                }
                syncFlag = Boolean.TRUE;
                syncManager.cancel(false);
                break;
            case 255:
                // Returns a non-compact copy that shares the rows.
                return new SyncState2(this, false);
        }
        final int version = syncManager.state;
        // After a cancel or any code that is not handled, the rows are refreshed while the state
        // is below 798. The state stays until the manager is idle and then becomes a copy that
        // keeps compact.
        if (showStatistics && version < 798) {
            refreshRows(false);
        }
        if (!syncManager.isIdle()) {
            return this;
        }
        return new SyncState2(this, compact);
    }

    @Override
    public boolean isFooterSeparatorVisible() {
        return settings.footerSeparatorLinestyle != 0;
    }

    @Override
    public boolean isHeaderSeparatorVisible() {
        return settings.headerSeparatorLinestyle != 0;
    }

    @Override
    public boolean isInterruptible() {
        return isInCompactState();
    }

    @Override
    public boolean isIdle() {
        return isInCompactState();
    }

    @Override
    public String getFooter() {
        return syncManager.waitMessage;
    }

    @Override
    public Boolean getLockRequest() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean isVisible() {
        return Boolean.FALSE;
    }

    @Override
    public void updateScreen(StatusListener listener)
    {
        final String label = getLabel();
        // The listener must be a SyncStatusScreen, since it is cast without a check.
        final SyncStatusScreen syncStatusScreen = (SyncStatusScreen) listener;
        syncStatusScreen.setStatusText(label);
        syncStatusScreen.setWaitText(syncManager.waitMessage);
        if (addedKeys.size() > 0) {
            for (int a_insertionIndex = 0; a_insertionIndex < addedKeys
            .size(); a_insertionIndex++) {
                final SyncIndicatorInfo item = (SyncIndicatorInfo)
                        itemsByKey
                .get((Byte) addedKeys.get(a_insertionIndex));
                final int width = ClientProxy.getInstance().getDecorSize().width;
                // Each new row recomputes the column weights from the decor width and the large
                // padding. The new weights go to every existing indicator before the new view is
                // added to the layout.
                syncStatusScreen.columnWeights = syncStatusScreen.item
                        .readSpan(width, Dimens.paddingLarge, syncStatusScreen);

                final IndicatorView indicatorView = new IndicatorView(
                        syncStatusScreen.getAppContext());
                indicatorView.setData(item.value, item.label,
                        syncStatusScreen.item.getStart(), syncStatusScreen.item.getEnd());
                syncStatusScreen.indicators.put(item.key, indicatorView);
                final Enumeration activatedElements = syncStatusScreen.indicators
                        .elements();
                while (activatedElements.hasMoreElements()) {
                    ((IndicatorView) activatedElements.nextElement())
                    .setColumnWeights(syncStatusScreen.columnWeights);
                }
                syncStatusScreen.indicatorLayout.addView(indicatorView);
            }
        }
        if (changedKeys.size() > 0) {
            for (int a_i = 0; a_i < changedKeys.size(); a_i++) {
                final Byte key = (Byte) changedKeys.get(a_i);
                final SyncIndicatorInfo item = (SyncIndicatorInfo)
                        itemsByKey
                .get(key);
                final String markerData = item.label;
                final String infoData = item.value;

                // Updated rows change only their counter text; labels set when the view was
                // created stay as they are.
                syncStatusScreen.indicators
                .get(key).counterValue.setText(infoData);
            }
        }


        // The hard cancel caption is written once, then the flag is set to null so this step is
        // not repeated while getCaption() keeps returning the hard label.
        if (syncFlag != null && syncFlag.booleanValue()) {
            final String message = getCaption();
            final TextView textView = syncStatusScreen.footerBar.backButtonText;
            if (textView != null) {
                textView.setText(message);
            }
            syncFlag = null;
        }
        final boolean waitFlag = syncManager.wantsWait;
        // The back button follows wantsWait, and the screen is called only when the value changes.
        if (backButtonEnabled != waitFlag) {
            backButtonEnabled = waitFlag;
            syncStatusScreen.footerBar.setBackButtonEnabled(waitFlag);
        }
        // Clearing both lists here means the next update sees only keys touched after this call.
        addedKeys.clear();
        changedKeys.clear();
    }

    @Override
    public SyncIndicatorInfo[] getAttributes()
    {
        // Returns every row in Hashtable enumeration order, which may differ from the visibleKeys
        // order used by advance().
        final int size = itemsByKey.size();

        final SyncIndicatorInfo[] resultRows = new SyncIndicatorInfo[size];
        final Enumeration elements = itemsByKey.elements();
        int a_i = 0;
        while (elements.hasMoreElements()) {
            resultRows[a_i] = (SyncIndicatorInfo) elements
                    .nextElement();
            a_i++;
        }
        return resultRows;
    }

    public final void putRowValue(Byte key, long value, String value2, final boolean ignoreZero) {
        // With ignoreZero, zero or negative counters are skipped entirely, so they neither create
        // nor change a row.
        if (ignoreZero && value <= 0) {
            return;
        }
        String bytesRep;
        if (key.equals(SyncIndicatorInfo.BYTES)) {
            // Sizes above 0x200000 (2,097,152) are shown in whole MB, so 5,000,000 becomes "4 MB".
            // Smaller sizes are shown in whole kB, so 1,500,000 becomes "1464 kB".
            if (value > 0x200000) {
                // above 2 MB, show megabytes
                bytesRep = new StringBuffer().append(value >>> 20).append(" MB")
                        .toString();
            } else {
                bytesRep = new StringBuffer().append(value >>> 10).append(" kB")
                        .toString();
            }
        } else {
            bytesRep = Long.toString(value);
        }
        // A new key is added to addedKeys and visibleKeys at most once. An existing row keeps its
        // label, gets the new value text, and is marked changed.
        if (!itemsByKey.containsKey(key)) {
            final SyncIndicatorInfo item = new SyncIndicatorInfo(
                    key, bytesRep, value2);
            itemsByKey.put(key, item);
            if (!addedKeys.contains(key)) {
                addedKeys.addElement(key);
            }
            if (!visibleKeys.contains(key)) {
                visibleKeys.addElement(key);
            }
        } else {
            final SyncIndicatorInfo item = (SyncIndicatorInfo)
                    itemsByKey
                    .get(key);
            if (item != null) {
                item.value = bytesRep;
                if (!changedKeys.contains(key)) {
                    changedKeys.addElement(key);
                }
            }
        }
    }

    public final String[] collectTitles()
    {
        Vector a_titleVector = new Vector();
        // Collects the label values in the Hashtable's enumeration order into a String array.
        Enumeration a_enum = this.titles.elements();
        while (a_enum.hasMoreElements())
            a_titleVector.add((String) a_enum.nextElement());
        return StringUtils2.toStringArray(a_titleVector);
    }

    public boolean isCancellableAlways() {
        return true;
    }

    @Override
    public void release() {
    }

    /** The nested update plays the state's sound. */
    @Override
    public Level getNewest() {
        return getSound();
    }

    @Override
    public String getDescriptor() {
        return getSummary();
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
}
