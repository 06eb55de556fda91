/*
 * Shows the result of a finished sync and decides where the controller goes next. advance() copies
 * the sync manager's final state and received count into status and syncedCount. It then returns
 * nextState, starts a synevel, or stays on this state with a snapshot of the manager's messages.
 * onAction resets the manager and leaves through one of three routes, including starting a new
 * SyncState2. The icon, sound and vibrate getters read status and syncedCount, so before the first
 * advance() they see the constructor defaults 0 and -1.
 */
package app.menu;

import config.AnswerTypes;
import app.core.AppContext;
import app.core.RingerState;
import app.core.Translator;
import app.customization.CustomizationManager;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.dispatch.Level;
import app.focus.events.Sequenced;
import app.list.ListManager;
import app.manager.AppSettings;
import app.manager.ServiceManager;
import app.resolver.Scorer;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.sync.SyncManager;
import app.table.Descriptor;
import app.table.Record;
import app.util3.StringUtils2;
import events.Model;
import survey.validation.AnswerValidator;
import app.sync.SyncIndicatorInfo;
import app.sync.SyncMessage;

import java.util.Stack;
import java.util.Vector;

/**
 * State shown after a sync finishes. It reports the result, lists the messages the sync manager
 * collected, and moves on to the next state, a synevel or a new sync.
 */
public class SyncDoneState implements ControllerState, Record  {

	/**
	 * Null until advance() runs; then it holds either the current id alone or the current id
	 * followed by the synevel timeout.
	 */
	public Integer[] retryTimeouts;

    /**
     * Messages copied from the sync manager by advance(); null until advance() gets past its early
     * returns.
     */
    public SyncMessage[] syncedItems;

    /**
     * Final sync manager state, copied in advance(). getContent() maps it to an icon key.
     */
    public int status;

    /**
     * Received count copied in advance(); the constructor's -1 keeps getSound() and isVibrate()
     * quiet until then.
     */
    public int syncedCount;

	public final ServiceManager managerFactory;
	public final AppSettings settings;
    public final CustomizationManager context;
	public final Translator strings;
    
    public final SyncManager syncManager;
    
	/**
	 * Target for the finishing path and for the 240, 241 and 230 actions; it is also the onward
	 * state handed to MenuStartSynevelState.
	 */
	public final ControllerState nextState;

	/**
	 * When true, advance() resets the manager and returns nextState at once, so this state never
	 * shows its messages.
	 */
	public final boolean finishing;

	/**
	 * Statistic rows built by the sync state and returned unchanged by getAttributes().
	 */
	public final SyncIndicatorInfo[] rows;
	
	/**
	 * May arrive already filled from the sync state; once non-null, readSpan() no longer
	 * recomputes it.
	 */
	public int[] cachedIndexes;
	 
	/**
	 * Returned by getInputType(); detailAction goes to getEnd() and to the column weight call, and
	 * statusAction goes to getStart().
	 */
	public final Point2 summaryAction;
	
	public final Point2 detailAction;
	public final Point2 statusAction;
	public final Point2 progressAction;

	public final String[] titles;
	
	/**
	 * Reads syncHelper, synevelManager, platform and syncManager from the factory, and
	 * context.customOptions must be non-null to build progressAction.
	 */
	public SyncDoneState(ServiceManager managerFactory,  
    		ControllerState nextState, boolean finishing, SyncIndicatorInfo[] items, int[] cachedIndexes, Point2 action1, Point2 action2, Point2 action5, String[] titles){
        this.status = 0;
        this.syncedCount = -1;
		this.managerFactory = managerFactory;
		this.settings = this.managerFactory.syncHelper;
        this.context = this.managerFactory.synevelManager;
		this.strings = this.managerFactory.platform;
        this.syncManager = managerFactory.syncManager;
        this.nextState = nextState;
		this.finishing = finishing;
        this.rows = items;
        this.cachedIndexes = cachedIndexes;

        summaryAction = action1;
        detailAction =action2;
        statusAction = action5;
        // Built here rather than passed in, using the customization's alternate color.
        progressAction = new Point2((byte)1, (byte)0, this.context.customOptions.getAlternateColor());
        this.titles = titles;
    }
	
    @Override
	public void    release() {}

    @Override
	public boolean isBlocking() {
		return false;
	}

    @Override
	public Integer[] getTimeouts() {
        return this.retryTimeouts;
    }
 
    @Override
	public Sequenced getNestedState() {
		return null;
	}

	@Override
	public String getCaption()
	{
		return StringUtils2.applyStyle(settings.commandOkHint, settings.uppercaseLabels);
	}
    
    @Override
	public boolean isCancellable() {
        return false;
    }

    @Override
	public ControllerState advance()
    {
        // Both values are copied before any branch, so even the finishing path records the final
        // result for the icon and sound getters.
        SyncManager syncManager2 = this.syncManager;
        this.status = syncManager2.state;
        this.syncedCount = syncManager2.receivedCount;

        if (this.finishing) {
            // The manager is reset before leaving so that the next sync starts from a clean state.
            syncManager2.reset();
            return nextState;
        }
        
        ListManager synevelService = this.managerFactory.synevelService;
        
        // An empty path stack is treated like a missing one, so d_hasPath is true only when there
        // is a non-empty stack.
        Stack stack = synevelService.pathStack;
		if (stack.isEmpty())
			stack = null;

        boolean d_hasPath = stack != null && stack.empty() == false;
        Integer activeId = null;
		// Only a sync that ended in state 266, with a next state and no open path, may start a
		// synevel directly; a timeout of 1000 or less triggers this, and a null expiry falls
		// through to showing the messages.
		if (266 == this.status && nextState != null && !d_hasPath) {
        	// Asks the list manager for a timeout; it may be null, and it is stored next to the
        	// current id either way.
        	activeId = synevelService.getTimeoutMillis(true);
        	this.retryTimeouts = new Integer[]{this.managerFactory.syncHelper.getCurrentId(), activeId};
        	// For example, 800 leads to a lookup of the next expiry and possibly a synevel start,
        	// while 1500 or null falls through to the message list.
        	if(activeId != null && activeId.intValue()<=1000)
	        {
        		activeId = synevelService.getNextExpiry();
	        	if (activeId != null)
	        		return new MenuStartSynevelState(this.managerFactory, nextState, activeId);
	        }
        } else {
        	// Any other outcome gets a single-entry timeout array holding only the current id.
        	this.retryTimeouts = new Integer[]{this.managerFactory.syncHelper.getCurrentId()};
        }
        
        // Each call re-copies the Vector into an array; a null Vector yields an empty array rather
        // than null.
        Vector messages = this.syncManager.messages;
        SyncMessage[] resultMessages;
		if (messages == null) {
            resultMessages = new SyncMessage[0];
        } else {
            final int maxRows = messages.size();
            resultMessages = new SyncMessage[maxRows];
            for (int a_i = 0; a_i < maxRows; a_i++) {
                resultMessages[a_i] = (SyncMessage) messages.elementAt(a_i);
            }
        }
        syncedItems = resultMessages;
        // Returning this keeps the done screen showing until onAction moves on.
        return this;
    }

    @Override
	public String getLabel()
    {
	    return syncManager.getStatusText(true);
    }
    
    @Override
	public final Boolean getLockRequest() {
        return Boolean.FALSE;
    }

    @Override
	public boolean isEnabled() {
        // Reports the same setting as isScrollbarVisible().
        return settings.scrollbarPersists;
    }

    @Override
	public StyleState getStyle() {
        return context.customOptions;
    }

    @Override
    public ValueProvider getValueProvider() {
        return context.observer;
    }

    @Override
    public ValueProvider getPaintProvider() {
        return context.observer;
    }

    @Override
	public MetricsSource getMetrics() {
        return context.customOptions;
    }

    @Override
	public byte getHeaderSeparatorStyle() {
        return settings.headerSeparatorLinestyle;
    }

    @Override
	public byte getFooterSeparatorStyle() {
        return settings.footerSeparatorLinestyle;
    }

    @Override
	public byte getAlignment() {
        return settings.flagCode;
    }

    @Override
	public byte getHeaderSeparatorWeight() {
        return settings.headerSeparatorLineweight;
    }

    @Override
	public Boolean isVisible() {
        return Boolean.FALSE;
    }

    @Override
	public ControllerState onAction(int busyCode, ControllerEvent setResult) {
        switch (busyCode) {
            case 240:
            case 241:
                syncManager.reset();
                return nextState;
            case 231:
                syncManager.reset();
                // If there is no next expiry, the manager has already been reset and the break
                // falls through to return this.
                Integer activeId = managerFactory.synevelService.getNextExpiry();
                if (activeId != null) {
                    return new MenuStartSynevelState(managerFactory, nextState, activeId);
                }
                break;
            case 230:
                syncManager.reset();
                ControllerState returnNoNewItems;
                // Starts a fresh sync with action 17 (so its skipCheck is false), no ids or
                // options, range -1 to -1, autoSync off, and nextState as all three targets.
                return new SyncState2(managerFactory,
                		returnNoNewItems = this.nextState, returnNoNewItems, returnNoNewItems, (byte)17, false, null, -1, -1, false);
        }
        return this;
    }

    @Override
	public boolean isHeaderSeparatorVisible() {
        // A line style of 0 means that no header separator is drawn; the footer check below works
        // the same way.
        return settings.headerSeparatorLinestyle != 0;
    }

    @Override
	public boolean isFooterSeparatorVisible() {
        return settings.footerSeparatorLinestyle != 0;
    }

    @Override
	public boolean isScrollbarVisible() {
        return settings.scrollbarPersists;
    }

    @Override
	public boolean isDithered() {
        return settings.showTitle;
    }

    @Override
	public boolean isAntialiased() {
        return settings.showSubtitle;
    }

    @Override
	public byte getFooterSeparatorWeight() {
        return settings.footerSeparatorLineweight;
    }

    @Override
	public String toString() {
        StringBuffer buffer = new StringBuffer("ControllerStateSyncDone=[");
        buffer.append("_syncManager=");
        buffer.append(syncManager);
        buffer.append(" _status=");
        buffer.append(status);
        buffer.append("; _numMoveletsSynced=");
        buffer.append(syncedCount);
        buffer.append("]");
        return buffer.toString();
    }

    @Override
	public Object 			getScreenTypeIcon() {
    	this.context.isInitialized();
    	// Icon 54 is returned only when showLastError is set; otherwise there is no screen type
    	// icon.
    	if (!this.settings.showLastError)
    		return null;
        return this.context.getCustomIcon((short) 54);
    }

    @Override
    public Level 			getSound() {
    	RingerState ringerState = ((AppContext)managerFactory.spiFactory).audioState;
    	// Sound needs three things: alertOnSync, at least one received item (so never before
    	// advance()), and a normal ringer. If any is missing the result is null; otherwise it is
    	// Level 1.
    	if (!settings.alertOnSync || syncedCount <= 0 || !ringerState.isRingerNormal()) {
            return null;
        }
        return new Level((byte) 1);
    }

    @Override
	public String             getTitle()
    {
        return StringUtils2.applyStyle(strings.getText("sync-title"), settings.titleUppercase);
    }

    @Override
	public Descriptor getTypeface() { return settings.createDialogStyleB(); }
    @Override
    public Descriptor getShadow() { return settings.createDialogStyleA(); }

    @Override
	public Object getItem(int index) {
        return settings.getCustomValueAt(index);
    }

    @Override
	public boolean 			isIdle() {
        return true;
    }

	@Override
	public Point2 getInputType() {
		return summaryAction;
	}

	@Override
	public Point2 getStart() {
		return statusAction;
	}

	@Override
	public double getRatio() {
		 // The multiplicator is a percentage, so 150 gives a ratio of 1.5.
		 return ((double)settings.fontSizeMultiplicator)/(double)100;
	}

	@Override
	public Point2 getEnd() {
		return detailAction;
	}

	@Override
	public Point2 getOutputType() {
		return progressAction;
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
	public Point2 getScale() {
		return settings.dialogPopupEditTextStyle;
	}
 
	@Override
	public int getPriority() { return 5; }

	@Override
	public Point2 getOrigin() {
		return settings.dialogPopupItemTextStyle;
	}
	
	/**
	 * @return the icon matching the sync status
	 */
	@Override
	public Object     		getContent() {
		short key;
		// For example, 266 gives icon 451, 276 gives 454, and 277, 799 and 800 give 453. Any other
		// value, including the initial 0, gives 452.
		switch (status) {
	        case 266:
	        	key = 451;
	            break;
	        case 276:
	        	key = 454;
	            break;
	        case 277:
	        case 799:
	        case 800:
	        	key = 453;
	            break;
            default:
            	key = 452;
            	break;
        }
        return context.getCustomIcon(key);
	}
	
	@Override
	public SyncIndicatorInfo[] getAttributes() {
		return rows;
	}

	@Override
	public boolean 			isVibrate() {
    	RingerState ringerState = ((AppContext)managerFactory.spiFactory).audioState;
        // Unlike getSound(), this checks only that the ringer is not silent, so it may be true
        // when no sound is returned.
        return settings.alertOnSync && syncedCount > 0 && !ringerState.isSilentMode();
    }
	
	@Override
	public SyncMessage[] getFields() {
		return syncedItems;
	}
	
	@Override
	public int[] readSpan(int frameStart, int frameCount, Scorer menuSuggestion) {
    	// The column weights are computed once; later calls return the cached array whatever their
    	// arguments are.
    	if(this.cachedIndexes != null)
    		return this.cachedIndexes;

		// The weights come from the titles, the detail action and the given frame range.
		this.cachedIndexes = AnswerTypes.columnWeights(menuSuggestion, this.titles, getEnd(), frameStart, frameCount);
    	return this.cachedIndexes;
	}

	@Override
	public boolean isInterruptible() {
		return false;
	}

	@Override
	public Point2 getBackButtonFont()
	{
    	// The three button and title fonts are built by AnswerValidator from the settings, the
    	// customization and the context's listener.
    	return AnswerValidator.createDefaultLimits(null, null, null, settings, this.context, ((AppContext) managerFactory.spiFactory).listener);
	}

	@Override
	public Point2 getOkButtonFont()
	{
		return AnswerValidator.createAlternateLimits(null, null, null, settings, this.context, ((AppContext) managerFactory.spiFactory).listener);
	}

	@Override
	public Point2 getTitleFont()
	{
    	return AnswerValidator.createConditionalLimits(false, null, null, null, settings, this.context, ((AppContext) managerFactory.spiFactory).listener);
	}

	@Override
	public Model getHandler() {
		// The state acts as its own Model, so the alias getters below all forward to the members
		// above.
		return this;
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
