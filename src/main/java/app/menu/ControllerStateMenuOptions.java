/*
 * Builds and runs the options menu. The constructor chooses which option ids are visible from the
 * settings flags and groups them into categories. It flattens them into one list in which category
 * header keys and option ids alternate. getSegment turns each list entry into a screen item (a
 * check, choice, action, proxy or slider item) filled with translated texts and the current
 * setting value. nextState takes the value the user changed, checks its type, stores it in the
 * settings store and in the matching field, and sets the flags selectedIndex, refreshAll,
 * drawHeader, syncing and changed. getNestedState and onScreenEvent then read those flags to
 * decide how much of the open OptionScreen to redraw or whether to close it.
 */
package app.menu;

import android.graphics.Bitmap;

import com.zenlaro.client.android.app.R;

import app.callback.OptionProvider;
import events.Model;
import app.client.ClientProxy;
import app.core.AppContext;
import app.core.AssetLoader;
import app.core.FontLoader;
import app.core.LogFileManager;
import app.core.SettingsStore;
import app.core.SplashScreenConfig;
import app.core.Translator;
import app.customization.CustomizationManager;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.dispatch.Level;
import app.error.AppException;
import app.focus.events.IndexedValue;
import app.focus.events.ScreenEventListener;
import app.focus.events.Sequenced;
import app.files3.FileUtils;
import app.io.ConnectionInfo;
import app.list.PathKey;
import app.list.PreparedMenuHierarchy;
import app.manager.AppSettings;
import app.manager.OptionsReset;
import app.manager.ServiceManager;
import app.render2.TypedValue2;
import app.screen.OptionScreen;
import app.screen.ScreenManager;
import screen.ScreenSearchHelper;
import app.logfiles.SecureStore;
import app.style.EdgeInsets;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.table.Block;
import app.table.Container;
import app.text.NumberParser;
import ui.settings.ActionElement;
import ui.settings.ActionItem;
import ui.settings.CheckItem;
import ui.settings.ChoiceItem;
import ui.settings.ConditionalItem;
import ui.settings.LongItem;
import ui.settings.Option;
import ui.settings.SliderElement;
import app.ui.util.ViewStyles;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import listeners.CompositeListener;
import survey.validation.AnswerValidator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The menu ControllerState displays a list of options.
 * <p>
 * Options can be simple fields showing values or they can have a special behavior, e.g. showing a new screen.
 */
public class ControllerStateMenuOptions extends BaseControllerState implements Block, ScreenEventListener, Container {
	/**
	 * Option ids used in the items list and as the type of the item that getSegment builds. All
	 * ids listed here are below 80, so they never collide with platform option ids, which are
	 * shifted by 80 on the screen.
	 */
	protected static final int MENU_OPTIONS_SET_ENCRYPTION_PASSWORD1_ID = 5;
	protected static final int MENU_OPTIONS_SET_ENCRYPTION_PASSWORD2_ID = 6;
	protected static final int MENU_OPTIONS_SET_ENCRYPTION_PASSWORD3_ID = 7;
	private static final int MENU_OPTIONS_SET_ENCODING_CODEPAGE_ID = 8;
	private static final int MENU_OPTIONS_CONNECTION_PROXY_ID = 11;

	public static final int MENU_OPTIONS_SOFT_RESET_ID = 9;
	public static final int MENU_OPTIONS_HARD_RESET_ID = 10;
	public static final int MENU_OPTIONS_RESET_DOCUMENTS = 27;
	
	private static final int MENU_OPTIONS_RESET_MASTERDATA = 26;

	private static final int MENU_OPTIONS_PUSH_ID = 1;
	protected static final int MENU_OPTIONS_RINGTONE_ID = 2;
	private static final int MENU_OPTIONS_SET_AUTOSYNC_ID = 0;
	protected static final int MENU_OPTIONS_SET_MINIMIZE_ID = 3;
	private static final int MENU_OPTIONS_SET_MIN_SEARCH_ITEMS_ID = 4;
	private static final int MENU_OPTIONS_SYNEVEL_COUNT_ID = 12;
	private static final int MENU_OPTIONS_SET_SHOW_RADIO_ID = 13;
	private static final int MENU_OPTIONS_SET_MAIN_MENU_STYLE_ID = 14;
	private static final int MENU_OPTIONS_SET_CATEGORY_STYLE_ID = 15;
	public static final int MENU_OPTIONS_OPTIMIZE_TS_ID = 16;
	public static final int MENU_OPTIONS_OPTIMIZE_MD_ID = 17;
	private static final int MENU_OPTIONS_LANGUAGE_ID = 18;
	protected static final int MENU_OPTIONS_SYNC_SILENT_ID = 19;
	private static final int MENU_OPTIONS_SYNC_SILENT_SHOWRESULT_ID = 20;
	protected static final int MENU_OPTIONS_SIGNATURE_STROKE_WIDTH_ID = 21;
	protected static final int MENU_OPTIONS_SYNCQOS_MIN_UPLOADRATE = 22;
	protected static final int MENU_OPTIONS_SYNCQOS_MIN_DOWNLOADRATE = 23;
	protected static final int MENU_OPTIONS_SYNCQOS_MIN_UPLOAD_REGRESSION = 24;
	protected static final int MENU_OPTIONS_SYNCQOS_MIN_SIGNALLEVEL = 25;
	private static final int MENU_OPTIONS_SET_FONT_SIZE_MULTI_ID = 29;
	protected static final int MENU_OPTIONS_SYNC_COUNTER_ID = 28;
	private static final int MENU_OPTIONS_SYNC_COUNTER_SYNCCYCLES_ID = 30;
	private static final int MENU_OPTIONS_SYNC_COUNTER_VISIBLE_ID = 31;
	private static final int MENU_OPTIONS_SYNC_COUNTER_UPLOADS_ID = 32;
	public static final int MENU_OPTIONS_SET_FONT_ID = 33;
	private static final int MENU_OPTIONS_SYNC_ENABLED_ID = 34;
	private static final int MENU_OPTIONS_SHOW_PROGRESS_ID = 35;
	private static final int MENU_OPTIONS_SHOW_RESULT_ID = 36;
	public static final int MENU_OPTIONS_MEL_LOG_OUTPUTLEVEL_ID = 37;
	private static final int MENU_OPTIONS_MEL_LOG_DESTINATION_ID = 38;
	private static final int MENU_OPTIONS_MEL_LOG_FILESIZE_MAX_ID = 39;
	private static final int MENU_OPTIONS_MEL_LOG_FILES_WIPE_ID = 40;
	private static final int MENU_OPTIONS_SCROLLBAR_PERSISTS_ID = 41;
	protected static final int MENU_OPTIONS_STATIC_SYNCURL_ID = 42;

	/**
	 * Choice values in minutes for the auto-sync option; nextState multiplies the chosen entry by
	 * 60000 before storing it as milliseconds.
	 */
	public static final int[] autoSyncMinutes = { 0, 1, 3, 10, 30, 60, 240, 480, 1440 };
	// Converted from ms to minute for display
	public static final int[] minimizeChoices = { 1, 3, 10, 30 };
	public static final int[] searchItemChoices = { 0, 5, 10, 15, 20 };
	public static final int[] screenStyleChoices = { 0, 1, 2 };
	public static final int[] strokeWidthChoices = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	public static final int[] syncUploadRates = { 0, 5, 10, 15, 20, 25, 50, 75, 100 };
	public static final int[] syncDownloadRates = { 0, 10, 20, 30, 40, 50, 75, 100, 125 };
	public static final int[] uploadRegressionPercents = { 0, 25, 50, 75, 100 };
	public static final int[] signalLevels = { 0, 1, 2, 3, 4 };
	/**
	 * Font scale choices in percent; getRatio divides the stored value by 100, so 125 gives a
	 * ratio of 1.25.
	 */
	public static final int[] fontSizePercents = { 75, 80, 85, 90, 95, 100, 105, 110, 115, 120, 125, 150, 175, 200 };
	/**
	 * Values offered for the log output level; each is paired by position with the label at the
	 * same index in logLevelLabels.
	 */
	public static final Integer[] logLevelValues = {
		new Integer(0),
		new Integer(1),
		new Integer(2),
		new Integer(3),
		new Integer(4)
	};
	
	/**
	 * Labels for logLevelValues, taken position by position from the first five entries of
	 * StringUtils2.LOG_LEVELS.
	 */
	public static final String[] logLevelLabels = {
		StringUtils2.LOG_LEVELS[0],
		StringUtils2.LOG_LEVELS[1],
		StringUtils2.LOG_LEVELS[2],
		StringUtils2.LOG_LEVELS[3],
		StringUtils2.LOG_LEVELS[4]
	};
	
	/**
	 * Maximum log file sizes offered, shown with the unit MB.
	 */
	public static final int[] logFileSizes = { 1, 2, 5, 10, 20, 50, 100 };

	/**
	 * Category keys; they serve as map keys in categoryOptions and as translation keys for the
	 * header rows that getValueString renders.
	 */
	public static final String CATEGORY_SYNC = "options-category-sync";
	public static final String CATEGORY_DATA = "options-category-data";
	public static final String CATEGORY_GENERAL = "options-category-general";
	public static final String CATEGORY_INTERFACE = "options-category-interface";
	public static final String CATEGORY_DEBUG = "options-category-debug";
	public static final String CATEGORY_PLATFORM = "options-category-platform";
	public static final String CATEGORY_DUMMY = "options-category-dummy";
	/**
	 * Order in which the categories are listed.
	 */
	public static final String[] categoryKeys = { CATEGORY_SYNC, CATEGORY_GENERAL, CATEGORY_DATA, CATEGORY_INTERFACE, CATEGORY_DEBUG, CATEGORY_PLATFORM, CATEGORY_DUMMY };

	/**
	 * Maps each category key to a Vector of Integer option ids. The constructor puts all seven
	 * keys before filling them, so a lookup with any key from categoryKeys never returns null.
	 */
	public final Hashtable categoryOptions = new Hashtable();

	/**
	 * Flattened display list built at the end of the constructor: a String entry is a category
	 * header key, and an Integer entry is an option id. Row indexes on the screen are indexes into
	 * this Vector.
	 */
	public final Vector items = new Vector();

	/**
	 * -1 means no single row is pending a redraw; nextState sets it to the row whose item type
	 * matches the changed option.
	 */
	public int selectedIndex = -1; // to know which one was selected, used for updating afterwards
	public boolean refreshAll = false; // in case an option must care about other options
	public boolean syncing = false; // finishes the screen on the next screen event
	public boolean drawHeader = false; // need to draw the header if anything on the page changed
	/**
	 * Set by nextState for changes that affect more than one row; isValid reports it, and
	 * getNestedState treats it as pending work.
	 */
	public boolean changed = false;

	/**
	 * State that nextState returns when the user backs out or cancels.
	 */
	public final ControllerState parent;

	/**
	 * Number of header rows in items; the dummy category is not counted because it gets no header.
	 */
	public int categoryCount;

	/**
	 * Number of option rows outside the platform category. Together with categoryCount it marks
	 * the index where platform options start in items.
	 */
	public final int nonPlatformCount;

	/**
	 * Row styles built from the cell width, height and spacing of the custom options style;
	 * getValuePoint picks categoryStyle for header rows and itemStyle for all other rows.
	 */
	public final Point2 itemStyle;

	public final Point2 headerStyle;

	public final Point2 categoryStyle;

	public final AppSettings settings;

	public final Translator strings;

	public final CustomizationManager core;

	public final OptionProvider platformOptions;

	public final AssetLoader fontTypes;
	
	/**
	 * Constructor that populates the internal Objects with the menu options.
	 * 
	 * @param manager to read resources and attach callbacks
	 * @param parent ControllerState to return
	 * @param customOptionIds if present, the categories will not be rendered and the options renderer with the given customOptionIds
	 */
	public ControllerStateMenuOptions(ServiceManager manager, ControllerState parent, byte[] customOptionIds) {
		// The base constructor runs first, so the controller field used by later methods is set by
		// BaseControllerState.
		super(manager);
		this.settings = manager.syncHelper;
		this.core = manager.synevelManager;
		this.strings = manager.platform;
		this.parent = parent;
		this.platformOptions = ((AppContext)manager.spiFactory).settings;
		this.fontTypes = ((AppContext)manager.spiFactory).assetLoader;
		itemStyle = new Point2((byte) 1, (byte) 1, core.customOptions.getCellWidth());
		headerStyle = new Point2((byte) 0, (byte) 1, core.customOptions.getCellHeight());
		categoryStyle = new Point2((byte) 1, (byte) 1, core.customOptions.getCellSpacing());
		
		categoryOptions.put(CATEGORY_SYNC, new Vector());
		categoryOptions.put(CATEGORY_DATA, new Vector());
		categoryOptions.put(CATEGORY_GENERAL, new Vector());
		categoryOptions.put(CATEGORY_INTERFACE, new Vector());
		categoryOptions.put(CATEGORY_DEBUG, new Vector());
		categoryOptions.put(CATEGORY_PLATFORM, new Vector());
		categoryOptions.put(CATEGORY_DUMMY, new Vector()); // offers the possibility to introduce a dummy category if the option renderer expects one
		
		// With custom ids, only the dummy category is filled. No header is shown for it, so
		// categoryCount stays 0, and the platform branch in getSegment is never reached because no
		// index can reach nonPlatformCount.
		if(customOptionIds!=null) {
			// Note: No category headers are shown. The given options go into the dummy category.
			for (int i = 0; i<customOptionIds.length; i++) {
				((Vector) categoryOptions.get(CATEGORY_DUMMY)).addElement(new Integer(customOptionIds[i]));
			}
		} else {
			// Each block adds an option only when its visibility flag is set. The order of the
			// blocks within a category sets the order of the rows on screen.
			if (settings.autosyncIntervalOptionVisible) {
				((Vector)categoryOptions.get(CATEGORY_SYNC)).addElement(new Integer(MENU_OPTIONS_SET_AUTOSYNC_ID));
			}
			if (settings.supportsStaticSyncUrl) {
				((Vector)categoryOptions.get(CATEGORY_SYNC)).addElement(new Integer(MENU_OPTIONS_STATIC_SYNCURL_ID));
			}
			
			if (settings.pushOptionVisible) {
				((Vector)categoryOptions.get(CATEGORY_SYNC)).addElement(new Integer(MENU_OPTIONS_PUSH_ID));
			}
			
			if (settings.ringtoneEnabledOptionVisible) {
				((Vector) categoryOptions.get(CATEGORY_SYNC)).addElement(new Integer(MENU_OPTIONS_RINGTONE_ID));
			}
			
			if (settings.syncQosUploadRateVisible) {
				((Vector) categoryOptions.get(CATEGORY_SYNC)).addElement(new Integer(MENU_OPTIONS_SYNCQOS_MIN_UPLOADRATE));
			}
	
			if (settings.syncQosDownloadRateVisible) {
				((Vector) categoryOptions.get(CATEGORY_SYNC)).addElement(new Integer(MENU_OPTIONS_SYNCQOS_MIN_DOWNLOADRATE));
			}
			
			if (settings.syncQosUploadRateRegressionVisible) {
				((Vector) categoryOptions.get(CATEGORY_SYNC)).addElement(new Integer(MENU_OPTIONS_SYNCQOS_MIN_UPLOAD_REGRESSION));
			}
			
			// The signal level option also needs a network monitor; without one, the option is
			// left out even if the flag allows it.
			if (settings.syncQosMinSignalLevelVisible && ((AppContext)manager.spiFactory).networkMonitor!=null) {
				((Vector) categoryOptions.get(CATEGORY_SYNC)).addElement(new Integer(MENU_OPTIONS_SYNCQOS_MIN_SIGNALLEVEL));
			}
	
			// The language choice is offered only when the translator knows more than one
			// language; a null or single-entry list hides it.
			if (settings.languageOptionVisible && strings.getLanguages()!=null && strings.getLanguages().length>1) {
				((Vector)categoryOptions.get(CATEGORY_GENERAL)).addElement(new Integer(MENU_OPTIONS_LANGUAGE_ID));
			}
			if (settings.isLoginOptionVisible()) { 
				((Vector)categoryOptions.get(CATEGORY_GENERAL)).addElement(new Integer(MENU_OPTIONS_CONNECTION_PROXY_ID));
			}
			if (settings.encryptionPassword1Visible) {
				((Vector)categoryOptions.get(CATEGORY_GENERAL)).addElement(new Integer(MENU_OPTIONS_SET_ENCRYPTION_PASSWORD1_ID));
			}
			if (settings.encryptionPassword2Visible) {
				((Vector)categoryOptions.get(CATEGORY_GENERAL)).addElement(new Integer(MENU_OPTIONS_SET_ENCRYPTION_PASSWORD2_ID));
			}
			if (settings.encryptionPassword3Visible) {
				((Vector)categoryOptions.get(CATEGORY_GENERAL)).addElement(new Integer(MENU_OPTIONS_SET_ENCRYPTION_PASSWORD3_ID));
			}

			if (settings.encodingCodepageOptionVisible) {
				((Vector) categoryOptions.get(CATEGORY_GENERAL)).addElement(new Integer(MENU_OPTIONS_SET_ENCODING_CODEPAGE_ID));
			}

			// The soft reset flag also makes the master data and documents reset rows visible, so
			// these three rows appear or disappear together.
			if (settings.softResetVisible) {
				((Vector) categoryOptions.get(CATEGORY_DATA)).addElement(new Integer(MENU_OPTIONS_SOFT_RESET_ID));
				
				((Vector) categoryOptions.get(CATEGORY_DATA)).addElement(new Integer(MENU_OPTIONS_RESET_MASTERDATA));
				((Vector) categoryOptions.get(CATEGORY_DATA)).addElement(new Integer(MENU_OPTIONS_RESET_DOCUMENTS));
			}
			if (settings.hardResetVisible) {
				((Vector) categoryOptions.get(CATEGORY_DATA)).addElement(new Integer(MENU_OPTIONS_HARD_RESET_ID));
			}
			
			if (manager.dataAccess.isReadOnly() && settings.optimizeTsDbVisible) {
				((Vector) categoryOptions.get(CATEGORY_DATA)).addElement(new Integer(MENU_OPTIONS_OPTIMIZE_TS_ID));
			}

			if (manager.dataAccess.isLocked() && settings.optimizeMdDbVisible) {
				((Vector) categoryOptions.get(CATEGORY_DATA)).addElement(new Integer(MENU_OPTIONS_OPTIMIZE_MD_ID));
			}

			// The font list in getSegment casts fontTypes to FontLoader, so the font row must only
			// exist when an asset loader is present.
			if (fontTypes!=null && settings.fontOptionVisible) {
				// show the font option only if an asset loader is available to list the fonts
				((Vector) categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SET_FONT_ID));
			}

			if (settings.minSearchItemsOptionVisible) {
				((Vector) categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SET_MIN_SEARCH_ITEMS_ID));
			}

			if (settings.synevelCountOptionVisible) {
				((Vector) categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SYNEVEL_COUNT_ID));
			}

			// Side navigation can only be toggled in layout modes above 1.
			if (((ScreenManager)manager.screenManager).layoutMode > 1 && settings.showSideNavigationOptionVisible) {
				((Vector) categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SET_SHOW_RADIO_ID));
			}
			
			if (settings.mainMenuStyleOptionVisible) {
				((Vector) categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SET_MAIN_MENU_STYLE_ID));
			}

			if (settings.categoryStyleOptionVisible) {
				((Vector) categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SET_CATEGORY_STYLE_ID));
			}			
			
			if (settings.signatureStrokeWidthVisible) {
				((Vector) categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SIGNATURE_STROKE_WIDTH_ID));
			}
			
			if (settings.fontSizeMultiplicatorVisible) {
				((Vector)categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SET_FONT_SIZE_MULTI_ID));
			}
			
			
			if(settings.showSyncResultDisplay)
				((Vector)categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SYNC_ENABLED_ID));
 
			if(settings.syncSilentOptionVisible)
				((Vector)categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SYNC_SILENT_ID));

			if(settings.onlineSyncProgressAlwaysVisible)
				((Vector)categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SHOW_PROGRESS_ID));

			if(settings.onlineSyncShowResultVisible)
				((Vector)categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SHOW_RESULT_ID));
			
			if(settings.syncCounterOptionVisible)
				((Vector)categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SYNC_COUNTER_ID));
			if(settings.syncCounterSyncCyclesVisible)
				((Vector)categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SYNC_COUNTER_SYNCCYCLES_ID));
			if(settings.syncCounterVisible)
				((Vector)categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SYNC_COUNTER_VISIBLE_ID));
			if(settings.syncCounterUploadsVisible)
				((Vector)categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SYNC_COUNTER_UPLOADS_ID));
			if(settings.scrollbarPersistsVisible)
				((Vector)categoryOptions.get(CATEGORY_INTERFACE)).addElement(new Integer(MENU_OPTIONS_SCROLLBAR_PERSISTS_ID));
			
			// Debug logging options require the prefs object, which nextState casts to
			// LogFileManager when wiping log files.
			if(((AppContext)manager.spiFactory).prefs!=null) {
				if(settings.melLogOutputLevelVisible)
					((Vector)categoryOptions.get(CATEGORY_DEBUG)).addElement(new Integer(MENU_OPTIONS_MEL_LOG_OUTPUTLEVEL_ID));
			
				if(settings.melLogDestinationVisible)
					((Vector)categoryOptions.get(CATEGORY_DEBUG)).addElement(new Integer(MENU_OPTIONS_MEL_LOG_DESTINATION_ID));
				if(settings.melLogFilesizeMaxVisible)
					((Vector)categoryOptions.get(CATEGORY_DEBUG)).addElement(new Integer(MENU_OPTIONS_MEL_LOG_FILESIZE_MAX_ID));
			
				if(settings.melLogWipeLogfiles)
					((Vector)categoryOptions.get(CATEGORY_DEBUG)).addElement(new Integer(MENU_OPTIONS_MEL_LOG_FILES_WIPE_ID));
			}
			
			// Platform options that are visible go into the platform category
			int[] customIds = settings.customOptionIds;
			// Platform ids from the settings are kept only if currently visible; getSegment checks
			// visibility again when it builds each row.
			for (int i = 0; i < customIds.length; i++) {
				int platformPropertyId = customIds[i];
				if(settings.isPlatformOptionVisible(platformPropertyId)) {
					((Vector) categoryOptions.get(CATEGORY_PLATFORM)).addElement(new Integer(platformPropertyId));
				}
			}
		}
		
		// Fill a list holding the items that have to be shown at the menu
		Enumeration hashKeys = categoryOptions.keys();
		// The sum covers every category except platform, including the dummy one. The Hashtable
		// key order does not matter here because only the total is used.
		int nonPlatformCount = 0;
		while (hashKeys.hasMoreElements()) {
			String key = (String) hashKeys.nextElement();
			if(!StringUtils2.equalsText(key, CATEGORY_PLATFORM)) {
				nonPlatformCount += ((Vector) categoryOptions.get(key)).size();
			}
		}
		this.nonPlatformCount = nonPlatformCount;
		@SuppressWarnings("unused")
		int platformCount = ((Vector) categoryOptions.get(CATEGORY_PLATFORM)).size();
		// Flattening follows categoryKeys. Example: sync has ids 0 and 1, general has 18, and
		// platform has 3 and 4; items becomes [sync, 0, 1, general, 18, platform, 3, 4]. That
		// gives categoryCount 3, nonPlatformCount 3, and platform options starting at index 6.
		for (int i = 0; i < categoryKeys.length; i++) {
			String category = categoryKeys[i];
			Vector categoryItems = getCategoryItems(category);
			if(categoryItems.size()>0) { // show this category only if there are items
				// The dummy category contributes its option rows without a header row.
				if(!StringUtils2.equalsText(category, CATEGORY_DUMMY)) { // don't show the categoryKey for CATEGORY_DUMMY
					items.add(category);
					categoryCount++;
				}
				for(int j=0; j<categoryItems.size(); j++) {
					items.add(categoryItems.get(j));
				}
			}
		}
	}

	@Override
	public boolean isLinked() {
		// Linked mode needs layout mode 2 and at least four visible category headers.
		return ((ScreenManager)controller.screenManager).layoutMode == 2 && categoryCount > 3;
	}
	
	/**
	 * Get the option value for given option, based on platformPropertyId.
	 * 
	 * @param platformPropertyId ID of the option.
	 * @return the value stored for this option
	 */
	@Override
	public Object getItem(final int platformPropertyId) {
		// Returns the stored value of a platform option by its unshifted id, with no bounds check
		// here.
		return settings.getCustomValueAt(platformPropertyId);
	}


	@Override
	public void release() {
	}

	@Override
	public double getRatio() {
		// Divides as a double so that percentages such as 85 give 0.85 rather than 0.
		return settings.fontSizeMultiplicator / 100d;
	}

	@Override
	public ValueProvider getValueProvider() {
		return core.observer;
	}

	@Override
	public ControllerState advance() {
		return this;
	}

	@Override
	public EdgeInsets getInsets(int index) {
		// The inset choice depends on whether the row is a header (key byte 9) or an option (0).
		return ScreenSearchHelper.getInsetsSecondary(settings, getKeyByte(index));
	}

	@Override
	public void onScreenEvent(CompositeListener screen) {
		// Rebuilds the header bar and back button in the footer when a change such as language,
		// font or font size affects their look. This runs before the branches below, so a
		// finishing screen still gets it.
		if(drawHeader) {
			OptionScreen form = (OptionScreen)screen;
			// The static scale is set from the form's ratio before styling, so the header uses the
			// current font size multiplier.
			SplashScreenConfig.scale = form.form.getRatio();
			ViewStyles.createHeaderBar(form.view, form.form, R.id.OptionScreenHeaderBar, form.settings, null);
			String back = ClientProxy.getInstance().helper.getText("command-back");
			form.footerBar.showSecondPreview(back, (Bitmap) form.imageSet.getBackButtonImage(false), (Bitmap) form.imageSet.getBackButtonImage(true));
			ViewStyles.styleFooterBar(form.footerBar, form.form);
		}
		// syncing wins over every other refresh: the screen is finished and no rows are refreshed.
		if(syncing) {
			OptionScreen form = (OptionScreen)screen;
			form.onFinish();
		} else if(refreshAll) {
			OptionScreen form = (OptionScreen)screen;
			// Refreshes every row of the form; the shared scale is set first so each row is
			// measured with the new ratio.
			SplashScreenConfig.scale = form.form.getRatio();
			int count = form.form.getCount();
			for(int i=0; i<count; i++) {
				form.refreshItem(i);
			}			
		} else if(selectedIndex>-1) {
			OptionScreen form = (OptionScreen)screen;
			form.refreshItem(selectedIndex);			
		}
		OptionScreen form = (OptionScreen)screen;
		// Invalidation runs on every event, whichever branch was taken.
		form.contentLayout.invalidate();
	}

	@Override
	public boolean isFooterSeparatorVisible() {
		return settings.footerSeparatorLinestyle!=0;
	}

	@Override
	public int getSlotInt(int index) {
		// Each row uses the same height value, whatever the index.
		return core.customOptions.getItemHeightValue();
	}

	@Override
	public byte getHeaderSeparatorStyle() {
		return settings.headerSeparatorLinestyle;
	}

	@Override
	public Point2 getBackButtonFont() {
		return AnswerValidator.createDefaultLimits(null, null, null, settings, core, ((AppContext)controller.spiFactory).listener);
	}

	@Override
	public StyleState getStyle() {
		return core.customOptions;
	}

	@Override
	public byte getKeyByte(int index) {
		// 9 marks a header row. getSegment, getValueString and the inset methods compare against 9
		// to tell headers from options.
		if (items.get(index) instanceof String) { // category header
			return 9;
		}
		return 0;
	}

	@Override
	public byte getAlignment() {
		return settings.viewModeValue;
	}

	@Override
	public Point2 getTitleFont() {
		return AnswerValidator.createConditionalLimits(false, null, null, null, settings, core, ((AppContext)controller.spiFactory).listener);
	}

	@Override
	public Sequenced getNestedState() {
		// Returns null only when no flag is pending from the last nextState call; otherwise this
		// state is handed back so the pending redraw can run.
		if(selectedIndex == -1 && ! refreshAll && !changed && !drawHeader && !syncing) {
			return null;
		}
		return this;
	}

	@Override
	public Boolean isVisible() {
		return Boolean.TRUE;
	}

	@Override
	public int getValueInt(int index) {
		// Each row uses the same width value, whatever the index.
		return core.customOptions.getItemWidthValue();
	}

	@Override
	public EdgeInsets getSecondInsets(int index) {
		return ScreenSearchHelper.getInsetsPrimary(settings, getKeyByte(index), index);
	}

	@Override
	public Boolean getLockRequest() {
		return Boolean.TRUE;
	}

	@Override
	public boolean isVibrate() {
		return false;
	}

	@Override
	public int getCount() {
		// Counts header rows and option rows together.
		return items.size();
	}

	@Override
	public boolean isValid() {
		// Reports whether the last value change set the changed flag.
		return changed;
	}

	@Override
	public EdgeInsets getFirstBlock() {
		return ScreenSearchHelper.getBorderInsets(settings);
	}

	@Override
	public String getTitle() {
		// Title text comes from the translation key main-options, upper-cased when the settings
		// ask for it.
		return StringUtils2.applyCase(strings.getText("main-options"), settings.titleUppercase);
	}

	@Override
	public Point2 getValuePoint(int index) {
		if(items.get(index) instanceof String) {
			return categoryStyle;
		}
		return itemStyle;
	}

	@Override
	public MetricsSource getMetrics() {
		return core.customOptions;
	}

	@Override
	public String getValueString(int index) {
		if(items.get(index) instanceof String) {
			// Header rows show the translated category key; they are upper-cased only when
			// uppercaseLabels is set.
			String text = strings.getText((String)items.get(index));
			boolean isUppercase = getKeyByte(index)==9 && settings.uppercaseLabels;
			return StringUtils2.applyCase(text, isUppercase);
		}
		// Option rows show the data of their built item, which this method casts to String; rows
		// with no item show an empty string.
		TypedValue2 value = getSegment(index);
		if(value!=null) {
			return (String) value.data;
		}
		return "";
	}

	@Override
	public Point2 getHeadBlock() {
		return headerStyle;
	}

	@Override
	public EdgeInsets getLastBlock() {
		return ScreenSearchHelper.getOuterInsets(settings);
	}

	@Override
	public Point2 getOkButtonFont() {
		return AnswerValidator.createAlternateLimits(null, null, null, settings, core, ((AppContext)controller.spiFactory).listener);
	}

	@Override
	public byte getFooterSeparatorWeight() {
		return settings.footerSeparatorLineweight;
	}

	/**
	 * get the options for the menu
	 */
	@Override
	public TypedValue2 getSegment(final int index) {
		try {
			// Header rows are checked first, so the platform header row, which sits inside the
			// platform index range, never reaches the Integer cast below.
			if(getKeyByte(index)==9) { // category headers have no option
				return null;
			}
			// Indexes at or past categoryCount + nonPlatformCount hold platform ids, because the
			// platform category comes after every other non-empty category except the dummy one,
			// which is empty in this mode.
			if (this.platformOptions != null && index >= categoryCount + nonPlatformCount) {
				// Platform options are shown.
				int platformPropertyId = ((Integer)items.get(index)).intValue();
				if(settings.isPlatformOptionVisible(platformPropertyId)) {
					// platform option ids are shifted by 80 on the screen
					int id = platformPropertyId + 80;
					Object value = settings.getCustomValueAt(platformPropertyId);
					String label = ((SettingsStore)platformOptions).getTitle(platformPropertyId);
					// The platform option type chooses the item kind: 0 boolean, 4 labelled codes,
					// 2 and 3 plain choices, 5 long number, and any other type a slider showing
					// the value as text.
					switch (((SettingsStore)platformOptions).getType(platformPropertyId)) {
						case 0:
							boolean selected = ((Boolean) value).booleanValue();
							String yes = strings.getText("options-yes");
							String no = strings.getText("options-no");
							return new CheckItem(id, label, selected, yes, no);
						// Builds parallel code and label arrays from Option entries; for example,
						// two options with codes 1 and 2 give the codes [1, 2] and their two
						// labels.
						case 4: {
							Option[] options = (Option[]) ((SettingsStore)platformOptions).getOptions(platformPropertyId);
							int count = options.length;
							Object[] codes = new Object[count];
							String[] labels = new String[count];
							for(int i=0; i<count; i++) {
								int code = options[i].getCode();
								codes[i] = new Integer(code);
								labels[i] = options[i].getLabel();
							}
							return new ChoiceItem(id, label, codes, labels, value, null);
						}
						case 2:
						case 3: {
							Object[] options = (Object[]) ((SettingsStore)platformOptions).getOptions(platformPropertyId);
							return new ChoiceItem(id, label, options, null, value, null);
						}
						case 5: {
							Object[] options = (Object[]) ((SettingsStore)platformOptions).getOptions(platformPropertyId);
							// For number options, the first two option entries are the lower and
							// upper bound; with fewer than two entries, only the current value is
							// shown.
							if(options.length>=2) {
								long current = ValueUtils.toLong(value);
								long lower = ValueUtils.toLong(options[0]);
								long higher = ValueUtils.toLong(options[1]);
								return new LongItem(id, label, current, lower, higher);
							}
							// without any min/max options, just show the value
							long current = ValueUtils.toLong(value);
							return new LongItem(id, label, current);
						}
						default:
							String description = StringUtils2.toDisplayString(value);
							String apply = strings.getText("command-ok");
							String cancel = strings.getText("command-back");
							// The translated option label serves as both the title and the
							// subtitle of the slider.
							return new SliderElement(id, description, label, label, apply, cancel, "");
					}
				}
			}
			// Repeats the header check by type, so a String entry never reaches the Integer
			// switch.
			if (items.elementAt(index) instanceof String) {
				return null;
			}
			// The switch unboxes the Integer id; the same id is passed as the item type, which
			// nextState later receives as the changed index.
			switch((Integer)items.elementAt(index)) {
				case MENU_OPTIONS_SET_ENCRYPTION_PASSWORD1_ID:
				case MENU_OPTIONS_SET_ENCRYPTION_PASSWORD2_ID:
				case MENU_OPTIONS_SET_ENCRYPTION_PASSWORD3_ID:
					// Maps ids 5, 6 and 7 to key slots 0, 1 and 2; the title shows the slot plus
					// one, so id 6 reads as password 2.
					int count = (Integer)items.elementAt(index) - MENU_OPTIONS_SET_ENCRYPTION_PASSWORD1_ID;
					// The row is shown as active when that key slot already holds data.
					boolean active = StringUtils2.hasData(controller.getKey(count));
					String title = strings.getText("options-encryption-password")+" "+(count + 1);
					String sub = strings.getText("options-encryption-set-password");
					String apply = strings.getText("command-ok");
					String cancel = strings.getText("command-cancel");
					String yes = strings.getText("options-active");
					String no = strings.getText("options-no");
					return new ActionItem((Integer)items.elementAt(index), title, sub, apply, cancel, yes, no, active, null);

				case MENU_OPTIONS_PUSH_ID:
					boolean isActive = settings.isPushEnabled();
					title = strings.getText("options-push");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), title, isActive, yes, no);

				case MENU_OPTIONS_RINGTONE_ID:
					isActive = settings.isRingtoneEnabled();
					title = strings.getText("options-ringtone");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), title, isActive, yes, no);

				case MENU_OPTIONS_SET_SHOW_RADIO_ID:
					isActive = settings.isRadioEnabled();
					title = strings.getText("options-showSideNav");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), title, isActive, yes, no);

				case MENU_OPTIONS_SYNEVEL_COUNT_ID:
					isActive = settings.isSynevelCountEnabled();
					title = strings.getText("options-synevelCount");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), title, isActive, yes, no);

				case MENU_OPTIONS_OPTIMIZE_TS_ID:
					title = strings.getText("options-optimize-maindb");
					String subtitle = strings.getText("options-optimize-maindb");
					String value = strings.getText("options-optimize-maindb");
					String ok = strings.getText("command-ok");
					String cancel2 = strings.getText("command-cancel");
					String activeString = strings.getText("options-active");
					String inactiveString = strings.getText("options-no");
					return new ActionElement((Integer)items.elementAt(index), title, subtitle, value, ok, cancel2, activeString, inactiveString, false);
		
				case MENU_OPTIONS_OPTIMIZE_MD_ID:
					title = strings.getText("options-optimize-masterdatadb");
					subtitle = strings.getText("options-optimize-masterdatadb");
					value = strings.getText("options-optimize-masterdatadb");
					ok = strings.getText("command-ok");
					cancel2 = strings.getText("command-cancel");
					activeString = strings.getText("options-active");
					inactiveString = strings.getText("options-no");
					return new ActionElement((Integer)items.elementAt(index), title, subtitle, value, ok, cancel2, activeString, inactiveString, false);
		
				case MENU_OPTIONS_SET_AUTOSYNC_ID:
					int minutes;
					// A missing or unparsable timeout gives 0. Up to one minute shows as 1; longer
					// timeouts are rounded to whole minutes, so 600000 ms gives 10.
					int timeout = NumberParser.toInt(settings.getAutosyncTimeout(), 0);
					if(timeout>0 && timeout <= 60000) {
						minutes = 1; // set 1 min if below 1 min
					} else {
						double s = timeout;
						minutes = (int)Math.round(s / 60000d);
					}
					String t = strings.getText("options-autosync");
					// The int array is converted to objects so ChoiceItem can compare entries with
					// the Integer current value.
					Object[] choices = StringUtils2.toArray(autoSyncMinutes);
					Integer sync = new Integer(minutes);
					String u = strings.getText("options-minutes-abbreviation");
					return new ChoiceItem((Integer)items.elementAt(index), t, choices, null, sync, u);

				case MENU_OPTIONS_SET_MIN_SEARCH_ITEMS_ID:
					int currentValue = (int)(settings.getSyncMinSearchItems());
					title = strings.getText("options-minsearchitems");
					choices = StringUtils2.toArray(searchItemChoices);
					sync = new Integer(currentValue);
					return new ChoiceItem((Integer)items.elementAt(index), title, choices, null, sync, null);

				case MENU_OPTIONS_SET_MINIMIZE_ID:
					settings.refreshMinimize();
					title = strings.getText("options-minimize");
					choices = StringUtils2.toArray(minimizeChoices);
					sync = new Integer(0);
					u = strings.getText("options-minutes-abbreviation");
					return new ChoiceItem((Integer)items.elementAt(index), title, choices, null, sync, u);

				case MENU_OPTIONS_CONNECTION_PROXY_ID:
					// Let the user set the proxy
					ConnectionInfo current = settings.getCommunicationSettings();
					t = strings.getText("options-proxy-settings");
					String subTitle = strings.getText("options-proxy-settings");
					String applyButton = strings.getText("command-ok");
					String cancelButton = strings.getText("command-cancel");
					String connected = strings.getText("options-active");
					String host = strings.getText("options-proxy-proxy");
					String port = strings.getText("options-proxy-port");
					String username = strings.getText("options-proxy-username");
					String password = strings.getText("password-text");
					String use = strings.getText("options-proxy-enabled");
					return new ConditionalItem((Integer)items.elementAt(index), current, t, subTitle, applyButton, cancelButton, connected, host, port, username, password, use);

				case MENU_OPTIONS_SOFT_RESET_ID:
					// 7 is the fallback when the engine cannot be reached or throws. The soft
					// reset row is active when bit 1 is set.
					long flags = 7L;
					try {
						flags = ((AppContext)controller.getSpiFactory()).getEngine().getResetFlags(15, 7L);
					} catch (Exception e) {
						// keep the default flags
					}
					active = (flags & 1L)==1L;
					title = strings.getText("options-reset-soft");
					subtitle = strings.getText("options-reset-soft");
					value = strings.getText("options-resetdialog-soft");
					ok = strings.getText("command-ok");
					cancel2 = strings.getText("command-cancel");
					activeString = strings.getText("options-active");
					inactiveString = strings.getText("options-no");
					return new ActionElement((Integer)items.elementAt(index), title, subtitle, value, ok, cancel2, activeString, inactiveString, active);

				case MENU_OPTIONS_HARD_RESET_ID:
					flags = 7L;
					try {
						flags = ((AppContext)controller.getSpiFactory()).getEngine().getResetFlags(15, 7L);
					} catch (Exception e) {
						// keep the default flags
					}
					// Hard reset is active only when all three bits 1, 2 and 4 are set.
					active = (flags & 7L)==7L;
					title = strings.getText("options-reset-hard");
					subtitle = strings.getText("options-reset-hard");
					value = strings.getText("options-resetdialog-hard");
					ok = strings.getText("command-ok");
					cancel2 = strings.getText("command-cancel");
					activeString = strings.getText("options-active");
					inactiveString = strings.getText("options-no");
					return new ActionElement((Integer)items.elementAt(index), title, subtitle, value, ok, cancel2, activeString, inactiveString, active);
	
				case MENU_OPTIONS_RESET_DOCUMENTS:
					flags = 7L;
					try {
						// If the engine call throws, flags stays 7, so the documents row then
						// shows as active.
						flags = ((AppContext)controller.getSpiFactory()).getEngine().getResetFlags(15, 4L);
					} catch (Exception e) {
						// keep the default flags
					}
					active = (flags & 4L)==4L;
					title = strings.getText("options-reset-documents");
					subtitle = strings.getText("options-reset-documents");
					value = strings.getText("options-resetdialog-documents");
					ok = strings.getText("command-ok");
					cancel2 = strings.getText("command-cancel");
					activeString = strings.getText("options-active");
					inactiveString = strings.getText("options-no");
					return new ActionElement((Integer)items.elementAt(index), title, subtitle, value, ok, cancel2, activeString, inactiveString, active);

				case MENU_OPTIONS_RESET_MASTERDATA:
					flags = 7L;
					try {
						flags = ((AppContext)controller.getSpiFactory()).getEngine().getResetFlags(15, 2L);
					} catch (Exception e) {
						// keep the default flags
					}
					// Master data reset is active when bit 2 is set.
					active = (flags & 2L)==2L;
					title = strings.getText("options-reset-masterdata");
					subtitle = strings.getText("options-reset-masterdata");
					value = strings.getText("options-resetdialog-masterdata");
					ok = strings.getText("command-ok");
					cancel2 = strings.getText("command-cancel");
					activeString = strings.getText("options-active");
					inactiveString = strings.getText("options-no");
					return new ActionElement((Integer)items.elementAt(index), title, subtitle, value, ok, cancel2, activeString, inactiveString, active);

				case MENU_OPTIONS_SYNCQOS_MIN_UPLOADRATE:
					currentValue = settings.getSyncQosUploadRate();
					title = strings.getText("options-syncqos-min-uploadrate");
					choices = StringUtils2.toArray(syncUploadRates);
					sync = new Integer(currentValue);
					// Rates are shown with the unit kB/s; the choices come from syncUploadRates.
					return new ChoiceItem((Integer)items.elementAt(index), title, choices, null, sync, "kB/s");

				case MENU_OPTIONS_SYNCQOS_MIN_DOWNLOADRATE:
					currentValue = settings.getSyncQosDownloadRate();
					title = strings.getText("options-syncqos-min-downloadrate");
					choices = StringUtils2.toArray(syncDownloadRates);
					sync = new Integer(currentValue);
					return new ChoiceItem((Integer)items.elementAt(index), title, choices, null, sync, "kB/s");
					

				case MENU_OPTIONS_SYNCQOS_MIN_UPLOAD_REGRESSION:
					// The byte value is boxed as an Integer so it can match entries of
					// uploadRegressionPercents.
					byte currentValueD = settings.getSyncQosUploadRegression();
					title = strings.getText("options-syncqos-uploadrate-regression");
					choices = StringUtils2.toArray(uploadRegressionPercents);
					sync = new Integer(currentValueD);
					return new ChoiceItem((Integer)items.elementAt(index), title, choices, null, sync, "%");

				case MENU_OPTIONS_SYNCQOS_MIN_SIGNALLEVEL:
					currentValue = settings.getSyncQosMinSignalLevel();
					title = strings.getText("options-syncqos-min-signallevel");
					choices = StringUtils2.toArray(signalLevels);
					sync = new Integer(currentValue);
					return new ChoiceItem((Integer)items.elementAt(index), title, choices, null, sync, null);

				case MENU_OPTIONS_SET_MAIN_MENU_STYLE_ID:
					String label = strings.getText("options-main-category-style-variable");
					String labelList = strings.getText("command-list");
					String labelGrid = strings.getText("command-grid");
					String[] labels = {label, labelList, labelGrid};
					// When this flag is set, the row shows choice 0; otherwise it shows the stored
					// main menu style (1 list, 2 grid).
					if(settings.isDialogPopupUppercase()) {
						String subTitle2 = strings.getText("options-main-screen-style");
						choices = StringUtils2.toArray(screenStyleChoices);
						sync = new Integer(0);
						return new ChoiceItem((Integer)items.elementAt(index), subTitle2, choices, labels, sync, null);
					} else {
						int value2 = settings.getMainMenuStyle();
						String subTitle2 = strings.getText("options-main-screen-style");
						choices = StringUtils2.toArray(screenStyleChoices);
						sync = new Integer(value2);
						return new ChoiceItem((Integer)items.elementAt(index), subTitle2, choices, labels, sync, null);
					}
					
				case MENU_OPTIONS_SET_CATEGORY_STYLE_ID:
					label = strings.getText("options-main-category-style-variable");
					labelList = strings.getText("command-list");
					labelGrid = strings.getText("command-grid");
					labels = new String[]{label, labelList, labelGrid};
					
					// Mirrors nextState: the default flag shows as choice 0, and otherwise the
					// stored style 1 or 2 is selected.
					if(settings.isCategoryStyleDefault()) {
						String subTitle2 = strings.getText("options-category-screen-style");
						choices = StringUtils2.toArray(screenStyleChoices);
						sync = new Integer(0);
						return new ChoiceItem((Integer)items.elementAt(index), subTitle2, choices, labels, sync, null);
					} else {
						int temp = settings.getCategoryStyleValue();
						String subTitle2 = strings.getText("options-category-screen-style");
						choices = StringUtils2.toArray(screenStyleChoices);
						sync = new Integer(temp);
						return new ChoiceItem((Integer)items.elementAt(index), subTitle2, choices, labels, sync, null);
					}
					
				case MENU_OPTIONS_SET_ENCODING_CODEPAGE_ID:
					String disp = settings.getEncodingName();
					String label4 = strings.getText("options-moduleconnection-codepage");
					String subtitle5 = strings.getText("options-moduleconnection-dialog-text");
					String apply6 = strings.getText("command-ok");
					String cancel6 = strings.getText("command-cancel");
					// The third text is the label used when no code page is set; nextState stores
					// an empty entry as null.
					String none = strings.getText("options-moduleconnection-default");
					return new SliderElement((Integer)items.elementAt(index), disp, label4, subtitle5, apply6, cancel6, none);
					
				case MENU_OPTIONS_SIGNATURE_STROKE_WIDTH_ID:
					int currentStrokeWidth = settings.getSyncBatchSize();
					title = strings.getText("options-signature-stroke-width");
					choices = StringUtils2.toArray(strokeWidthChoices);
					sync = new Integer(currentStrokeWidth);
					return new ChoiceItem((Integer)items.elementAt(index), title, choices, null, sync, "x");

				case MENU_OPTIONS_LANGUAGE_ID:
					Translator loc = controller.getPlatform();
					// Language codes are the choice values and their display names are the labels,
					// matched by position.
					String[] languages = loc.getLanguages();
					labels = new String[languages.length];
					for (int j = 0; j < labels.length; j++) {
						labels[j] = loc.getLanguageName(languages[j]);
					}
					t = strings.getText("options-language");
					String selectedLanguage = settings.getLanguage();
					return new ChoiceItem((Integer)items.elementAt(index), t, languages, labels, selectedLanguage, null);
					
				case MENU_OPTIONS_SYNC_SILENT_ID:
					boolean silent = settings.isOnlineSyncShown();
					t = strings.getText("options-sync-silent");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), t, silent, yes, no);
					
				case MENU_OPTIONS_SYNC_SILENT_SHOWRESULT_ID:
					boolean syncResult = settings.isSyncEnabled();
					t = strings.getText("options-sync-silent-show-result");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), t, syncResult, yes, no);
					
				case MENU_OPTIONS_SET_FONT_SIZE_MULTI_ID:
					short percent = settings.getFontSizeMultiplicator();
					t = strings.getText("options-font-size-multiplicator");
					Object[] percents = StringUtils2.toArray(fontSizePercents);
					sync = new Integer(percent);
					return new ChoiceItem((Integer)items.elementAt(index), t, percents, null, sync, "%");
					
				case MENU_OPTIONS_SYNC_COUNTER_ID:
					isActive = settings.isSyncSilentEnabled();
					t = strings.getText("options-sync-counter");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), t, isActive, yes, no);
					
				case MENU_OPTIONS_SYNC_COUNTER_SYNCCYCLES_ID:
					boolean showSyncCycles = settings.isScrollbarPersisting();
					t = strings.getText("options-sync-counter-show-synccycles");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), t, showSyncCycles, yes, no);
					
				case MENU_OPTIONS_SYNC_COUNTER_VISIBLE_ID:
					boolean showVisible = settings.isMelLogEnabled();
					t = strings.getText("options-sync-counter-downloads-accumulated");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), t, showVisible, yes, no);
					
				case MENU_OPTIONS_SYNC_COUNTER_UPLOADS_ID:
					boolean showUploads = settings.isCalendarTimelineEnabled();
					t = strings.getText("options-sync-counter-uploads-accumulated");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), t, showUploads, yes, no);
					
				case MENU_OPTIONS_SET_FONT_ID:
					String currentFontName = settings.getFontName();
					String[] availableFonts = ((FontLoader)fontTypes).getFontNames();
					String[] availableFontsLabel = new String[availableFonts.length];
					for (int j = 0; j < availableFonts.length; j++) {
						// The first font entry is labelled with the translated system font text;
						// every other entry shows its own name.
						availableFontsLabel[j] = j == 0 ? strings.getText("options-font-type-systemfont") : availableFonts[j];
					}
					// A stored name of SystemFont is replaced by the translated label before it is
					// used as the selected value.
					String selectedFont = StringUtils2.equalsText(currentFontName, "SystemFont") ? strings.getText("options-font-type-systemfont") : currentFontName;
					t = strings.getText("options-font-type");
					return new ChoiceItem((Integer)items.elementAt(index), t, ((FontLoader)fontTypes).getFontNames(), availableFontsLabel, selectedFont, "");
					
				case MENU_OPTIONS_SYNC_ENABLED_ID:
					boolean checkSyncResult = settings.isSyncEnabledOption();
					t = strings.getText("options-sync-show-result");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), t, checkSyncResult, yes, no);

				case MENU_OPTIONS_SHOW_PROGRESS_ID:
					boolean checkShowProgress = settings.isSyncCounterSyncCycles();
					t = strings.getText("options-onlinesync-show-progress-always");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), t, checkShowProgress, yes, no);
					
				case MENU_OPTIONS_SHOW_RESULT_ID:
					boolean checkShowResult = settings.isSyncOptionShown();
					t = strings.getText("options-onlinesync-show-result");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), t, checkShowResult, yes, no);
					
				case MENU_OPTIONS_MEL_LOG_OUTPUTLEVEL_ID:
					byte logLevel = settings.getMelLogOutputLevel();
					t = strings.getText("options-mel-log-outputlevel");
					// The current level is boxed as an Integer so it can match an entry of
					// logLevelValues.
					return new ChoiceItem((Integer)items.elementAt(index), t, logLevelValues, logLevelLabels, new Integer(logLevel), "");
					
				case MENU_OPTIONS_MEL_LOG_DESTINATION_ID:
					byte logDestination = settings.getMelLogDestination();
					// Destination 0 is the console and 1 is a file, matched by position with the
					// two translated labels.
					Integer[] destinationValues = {new Integer(0), new Integer(1)};
					String[] destinations = {strings.getText("options-mel-log-destination-console"), strings.getText("options-mel-log-destination-file")};
					t = strings.getText("options-mel-log-destination-default");
					return new ChoiceItem((Integer)items.elementAt(index), t, destinationValues, destinations, new Integer(logDestination), "");
					
				case MENU_OPTIONS_MEL_LOG_FILESIZE_MAX_ID:
					int logFilesizeMax = settings.getMelLogFilesizeMax();
					t = strings.getText("options-mel-log-filesize-max");
					return new ChoiceItem((Integer)items.elementAt(index), t, StringUtils2.toArray(logFileSizes), null, new Integer(logFilesizeMax), "MB");
					
				case MENU_OPTIONS_MEL_LOG_FILES_WIPE_ID:
					String title3 = strings.getText("options-wipe-mel-log-files");
					String subTitle3 = strings.getText("options-wipe-mel-log-files");
					String msg3 = strings.getText("options-wipe-mel-log-files-dialog");
					String label8 = strings.getText("command-ok");
					String label9 = strings.getText("command-cancel");
					// The wipe action has no active or inactive texts and always starts inactive.
					return new ActionElement((Integer)items.elementAt(index), title3, subTitle3, msg3, label8, label9, null, null, false);
	
				case MENU_OPTIONS_SCROLLBAR_PERSISTS_ID:
					boolean startYearView = settings.isCalendarYearViewEnabled();
					t = strings.getText("options-scrollbar-persists");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), t, startYearView, yes, no);
					
				case MENU_OPTIONS_STATIC_SYNCURL_ID:
					boolean staticSyncUrlEnabled = settings.isStaticSyncUrlEnabled();
					t = strings.getText("options-static-syncurl");
					yes = strings.getText("options-yes");
					no = strings.getText("options-no");
					return new CheckItem((Integer)items.elementAt(index), t, staticSyncUrlEnabled, yes, no);

				default:
					// Ids not handled here produce no item, so the row shows an empty value.
					return null;
			}
		} catch (Exception e) {
			// Any failure while building a row, including a bad cast, is rethrown as code 502 with
			// the row index.
			throw new AppException((short) 502, index, e);
		}
	}


	@Override
	public boolean isHeaderSeparatorVisible() {
		return settings.headerSeparatorLinestyle != 0;
	}

	@Override
	public boolean isEditable() {
		return settings.editable;
	}

	@Override
	public Object getScreenTypeIcon() {
		// The result of this call is not used; the icon is returned only when the special item
		// setting is on.
		core.isInitialized();
		if(settings.specialItemEnabled) {
			return core.getCustomIcon((short) 52);
		}
		return null;
	}

	@Override
	public byte getIndexByte(int index) {
		// 3 marks a header and 4 a check item. Everything else is 2, which means building the item
		// with getSegment just to test its kind.
		Object item = items.get(index);
		if(item instanceof String) {
			return 3;
		}
		if(getSegment(index) instanceof CheckItem) {
			return 4;
		}
		return 2;
	}

	@Override
	public ControllerState nextState(final int selection, ControllerEvent event) throws Exception {
		try {
			// 240 and 241 leave the menu and return the parent state.
			if (selection == 240 || selection == 241) { // back or cancel
				return this.parent;
			} else if (selection == 244) { // value change
				// All flags are cleared before each change, so a redraw request from an earlier
				// change cannot leak into this one.
				this.selectedIndex = -1;
				this.syncing = false;
				this.refreshAll = false; // in case an option must care about other options
				this.drawHeader = false;
				this.changed = false;
				// The event data must be an IndexedValue whose index is the item type built by
				// getSegment.
				if(!(event.getData() instanceof IndexedValue)) {
					throw new IllegalStateException("ControllerStateMenuOptions only processes objects of type OptionValueChangeData");
				}
				IndexedValue change = (IndexedValue)event.getData();
				final int index = change.index;
				final Object newValue = change.value;

				OptionProvider optionProvider = this.platformOptions;
				// Indexes of 80 and above come from platform rows; subtracting 80 gives the id
				// used by the option provider.
				if (optionProvider != null && index >= 80) {
					// Get right offset from screen to optionProvider.
					int optionProviderId = index - 80;
					int type = ((SettingsStore) optionProvider).getType(optionProviderId);
					// Checks the new value against the option type; a mismatch throws and is
					// wrapped as code 501 below. Types outside 0 to 5 pass without a check.
					switch (type) {
						case 0:
							if (!(newValue instanceof Boolean)) {
								throw new IllegalStateException("new OptionValue must be of type Boolean for platformPropertyId: " + optionProviderId);
							}
							break;
						case 1:
						case 2:
							if (!(newValue instanceof String)) {
								throw new IllegalStateException("new OptionValue must be of type String for platformPropertyId: " + optionProviderId);
							}
							break;
						case 3:
						case 4:
							if (!(newValue instanceof Integer)) {
								throw new IllegalStateException("new OptionValue must be of type Integer for platformPropertyId: " + optionProviderId);
							}
							break;
						case 5:
							if (!(newValue instanceof Integer || newValue instanceof Short
									|| newValue instanceof Long || newValue instanceof Float
									|| newValue instanceof Double)) {
								throw new IllegalStateException(
										"new OptionValue must be of type Integer, Short, Long, Float or Double for platformPropertyId: "
												+ optionProviderId);
							}
							break;
					}
					// Save the option value in the settings.
					if (newValue != null) {
						try {
							settings.setCustomValueInternal(optionProviderId, newValue);
						} catch (Exception e) {
							String key = ((SettingsStore) this.platformOptions).getKey(optionProviderId);
							AppException wrappingException = new AppException((short) 501, "Platform option change for option " + key + " failed", e, (byte) 2);
							this.controller.errorDelegate.reportException(wrappingException);
						}
					}
				} else {
					switch (index) {
						case MENU_OPTIONS_SET_AUTOSYNC_ID: // auto-sync
							int autosyncMinutes = ((Integer)newValue).intValue();
							// The product is computed in int and then widened; the largest choice,
							// 1440 minutes, gives 86400000 ms, which fits.
							long autosyncInterval = autosyncMinutes * 60000;
							// Each case writes the store and the in-memory settings field
							// together, so the value holds now and after a restart.
							settings.store.putLong(6, autosyncInterval);
							settings.syncTimeout = autosyncInterval;
							break;
						case MENU_OPTIONS_PUSH_ID:
							settings.setPushEnabled(((Boolean)newValue).booleanValue());
							break;
						case MENU_OPTIONS_RINGTONE_ID:
							boolean ringtone = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(8, ringtone);
							settings.ringtoneEnabled = ringtone;
							break;
						case MENU_OPTIONS_SET_MINIMIZE_ID:
							((Integer)newValue).intValue();
							break;
						case MENU_OPTIONS_SET_MIN_SEARCH_ITEMS_ID:
							long minSearchItems = ((Integer)newValue).intValue();
							settings.store.putLong(19, minSearchItems);
							settings.minSearchItems = minSearchItems;
							break;
						case MENU_OPTIONS_SET_SHOW_RADIO_ID:
							boolean sideNavigation = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(31, sideNavigation);
							settings.sideNavigationShown = sideNavigation;
							// Marking the state changed makes getNestedState hand it back so the
							// screen updates.
							this.changed = true;
							break;
						case MENU_OPTIONS_SYNEVEL_COUNT_ID:
							boolean synevelCount = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(28, synevelCount);
							settings.editable = synevelCount;
							this.changed = true;
							break;
						case MENU_OPTIONS_SET_MAIN_MENU_STYLE_ID:
							final int mainMenuStyle = ((Integer)newValue).intValue();
							// Choice 0 switches back to the default style; 1 and 2 store an
							// explicit style; any other value leaves the settings as they are.
							if( mainMenuStyle == 0 ) {
								settings.setMainMenuStyleEnabled(true);
							} else if (mainMenuStyle == 1 || mainMenuStyle == 2) {
								settings.setMainMenuStyleEnabled(false);
								settings.setMainMenuStyle(mainMenuStyle);
							}
							break;
						case MENU_OPTIONS_SET_CATEGORY_STYLE_ID:
							final int categoryStyle = ((Integer)newValue).intValue();
							if( categoryStyle == 0 ) {
								settings.setCategoryStyleEnabled(true);
							} else if (categoryStyle == 1 || categoryStyle == 2) {
								settings.setCategoryStyleEnabled(false);
								settings.setCategoryStyle(categoryStyle);
							}
							break;
						case MENU_OPTIONS_OPTIMIZE_TS_ID:
							// Posts the translated action text through the controller before the
							// data access call.
							this.controller.postAction(controller.platform.getText("options-optimize-maindb"));
							this.controller.dataAccess.open();
							break;
							
						case MENU_OPTIONS_OPTIMIZE_MD_ID:
							this.controller.postAction(controller.platform.getText("options-optimize-masterdatadb"));
							this.controller.dataAccess.flush();
							break;
							
						case MENU_OPTIONS_CONNECTION_PROXY_ID: // proxy server
							ConnectionInfo data = (ConnectionInfo)newValue;
							settings.setProxySettings(data);
							break;
							
						case MENU_OPTIONS_HARD_RESET_ID: // reset
							// If resetHard returns true, the app moves to the exit state with code
							// 0.
							if (OptionsReset.resetHard(controller, null, false)) {
								return new SystemExitState(0, controller);
							}
							// Otherwise the header is redrawn and syncing makes onScreenEvent
							// finish the screen. A negative sync timeout starts SyncState2 right
							// away, with this state as its follow-up.
							this.drawHeader = true;
							this.syncing = true;
							if (settings.syncTimeout < 0L) {
								return new SyncState2(this.controller, this, this, this, (byte) 17, null, -1, -1, false);
							}
							this.changed = true;
							break;
							
						case MENU_OPTIONS_SOFT_RESET_ID:
							OptionsReset.resetSoft(controller, null, false);
							this.changed = true;
							break;
							
						case MENU_OPTIONS_RESET_MASTERDATA:
							OptionsReset.resetMasterdata(controller);
							break;
							
						case MENU_OPTIONS_RESET_DOCUMENTS:
							OptionsReset.resetDocuments(controller);
							break;
							
						case MENU_OPTIONS_SET_ENCRYPTION_PASSWORD1_ID: // Password1
						case MENU_OPTIONS_SET_ENCRYPTION_PASSWORD2_ID: // Password2
						case MENU_OPTIONS_SET_ENCRYPTION_PASSWORD3_ID: // Password3
							String pwd = ((String)newValue);
							// Ids 5 to 7 map to key slots 0 to 2, the same offsets getSegment uses
							// to read them.
							controller.setKey(index - MENU_OPTIONS_SET_ENCRYPTION_PASSWORD1_ID, pwd);
							break;

						case MENU_OPTIONS_SET_ENCODING_CODEPAGE_ID:
							String codename = (String)newValue;
							// An empty entry is stored as null, so the code page falls back to the
							// default.
							if(StringUtils2.isEmpty(codename))
								codename = null;
							settings.store.putString(20, codename);
							settings.encodingName = codename;
							break;
							
						case MENU_OPTIONS_LANGUAGE_ID:
							String selectedLanguage = (String) newValue;
							// A language change re-translates every row and the header, so all
							// three refresh flags are set.
							settings.setLanguage(selectedLanguage);
							this.changed = true;
							this.refreshAll = true; // in case an option must care about other options
							this.drawHeader = true;
							break;
							
						case MENU_OPTIONS_SYNC_SILENT_ID:
							boolean syncSilent = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(67, syncSilent);
							settings.syncSilent = syncSilent;
							break;
							
						case MENU_OPTIONS_SYNC_SILENT_SHOWRESULT_ID:
							boolean syncSilentShowResult = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(68, syncSilentShowResult);
							settings.syncSilentShowResult = syncSilentShowResult;
							break;
							
						case MENU_OPTIONS_SIGNATURE_STROKE_WIDTH_ID:
							int width = (Integer)newValue;
							settings.store.putInt(71, width);
							settings.signatureStrokeWidth = width;
							break;

						case MENU_OPTIONS_SYNCQOS_MIN_UPLOADRATE:
							width = (Integer)newValue;
							settings.store.putInt(73, width);
							settings.syncQosUploadRate = width;
							break;
							
						case MENU_OPTIONS_SYNCQOS_MIN_DOWNLOADRATE:
							width = (Integer)newValue;
							settings.store.putInt(75, width);
							settings.syncQosDownloadRate = width;
							break;
							
						case MENU_OPTIONS_SYNCQOS_MIN_UPLOAD_REGRESSION:
							width = (Integer)newValue;
							// The chosen percentage is narrowed to a byte; all offered values (0
							// to 100) fit.
							byte regression = (byte)width;
							settings.store.putInt(77, regression);
							settings.syncQosUploadRegression = regression;
							break;
							
						case MENU_OPTIONS_SYNCQOS_MIN_SIGNALLEVEL:
							width = (Integer)newValue;
							byte signalLevel = (byte)width;
							settings.store.putInt(180, signalLevel);
							settings.syncQosMinSignalLevel = signalLevel;
							break;
							
						case MENU_OPTIONS_SET_FONT_SIZE_MULTI_ID:
							// The percentage is narrowed to a short before storing; getRatio then
							// uses the new value at the next full refresh.
							short per = ((Integer)newValue).shortValue();
							settings.store.putInt(212, per);
							settings.fontSizeMultiplicator = per;
							this.changed = true;
							this.refreshAll = true; // in case an option must care about other options
							this.drawHeader = true;
							break;
							
						case MENU_OPTIONS_SYNC_COUNTER_ID:
							boolean syncCounter = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(210, syncCounter);
							settings.syncCounterEnabled = syncCounter;
							break;
							
						case MENU_OPTIONS_SYNC_COUNTER_SYNCCYCLES_ID:
							boolean syncCycles = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(219, syncCycles);
							settings.syncCounterShowSyncCycles = syncCycles;
							break;
							
						case MENU_OPTIONS_SYNC_COUNTER_VISIBLE_ID:
							boolean downloadsAccumulated = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(221, downloadsAccumulated);
							settings.syncCounterDownloadsAccumulated = downloadsAccumulated;
							break;
							
						case MENU_OPTIONS_SYNC_COUNTER_UPLOADS_ID:
							boolean uploadsAccumulated = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(223, uploadsAccumulated);
							settings.syncCounterUploadsAccumulated = uploadsAccumulated;
							break;
							
						case MENU_OPTIONS_SET_FONT_ID:
							String font = (String)newValue;
							settings.store.putString(268, font);
							settings.fontName = font;
							// The new font is applied at once when a font loader is set, and every
							// row is redrawn with it.
							AssetLoader fontLoader = settings.fontAssets;
							if(fontLoader!=null) {
								((FontLoader)fontLoader).applyFont(font);
							}
							this.changed = true;
							this.refreshAll = true; // in case an option must care about other options
							this.drawHeader = true;
							break;
							
						case MENU_OPTIONS_SYNC_ENABLED_ID:
							boolean showSync = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(333, showSync);
							settings.showSyncResult = showSync;
							break;
	
						case MENU_OPTIONS_SHOW_PROGRESS_ID:
							boolean showProgress = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(335, showProgress);
							settings.onlineSyncShowProgressAlways = showProgress;
							break;
							
						case MENU_OPTIONS_SHOW_RESULT_ID:
							boolean showResult = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(337, showResult);
							settings.onlineSyncShowResult = showResult;
							break;
							
						case MENU_OPTIONS_MEL_LOG_OUTPUTLEVEL_ID:
							byte outputLevel = ((Integer)newValue).byteValue();
							settings.setDialogFontStyle(outputLevel);
							break;
							
						case MENU_OPTIONS_MEL_LOG_DESTINATION_ID:
							byte logDestination = ((Integer)newValue).byteValue();
							// The store key comes from the AppSettings constant instead of a
							// literal number, as used elsewhere in this method.
							settings.store.putInt(AppSettings.KEY_LOG_DESTINATION, logDestination);
							settings.logDestination = logDestination;
							break;
							
						case MENU_OPTIONS_MEL_LOG_FILESIZE_MAX_ID:
							int logFilesize = ((Integer)newValue).intValue();
							settings.store.putInt(344, logFilesize);
							settings.melLogFilesizeMax = logFilesize;
							break;
							
						case MENU_OPTIONS_MEL_LOG_FILES_WIPE_ID:
							SecureStore prefs = ((AppContext)this.controller.spiFactory).prefs;
							if(prefs!=null) {
								// Clears the log directory of the log file manager; nothing is
								// removed when prefs is absent.
								FileUtils.clearDirectory(((LogFileManager)prefs).logDir);
							}
							break;
							
						case MENU_OPTIONS_SCROLLBAR_PERSISTS_ID:
							boolean scrollbarPersists = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(363, scrollbarPersists);
							settings.scrollbarPersists = scrollbarPersists;
							break;
							
						case MENU_OPTIONS_STATIC_SYNCURL_ID:
							boolean staticSyncUrlEnabled = ((Boolean)newValue).booleanValue();
							settings.store.putBoolean(382, staticSyncUrlEnabled);
							settings.staticSyncUrlEnabled = staticSyncUrlEnabled;
							break;
							
						default:
							break;
					}
				}
				// For single-value changes, finds the row whose item type equals the changed
				// index, so onScreenEvent can refresh just that row. If no row matches,
				// selectedIndex stays -1.
				if(!refreshAll && !syncing) {
					int find = -1;
					for(int i=0; i<getCount(); i++) {
						// Each loop step rebuilds the item for that row, so the search cost grows
						// with the number of rows.
						TypedValue2 segment = this.getSegment(i);
						if(segment!=null && segment.type==index) {
							find = i;
							break;
						}
					}
					// To speed up the refresh of the value just refresh the relevant field.
					selectedIndex = find;
					return this;
				}
			}
			// Other selections, and changes that set refreshAll or syncing, stay in this state
			// without a single-row search.
			return this;
		} catch (Exception e) {
			// Every failure, including the type checks above, is rethrown as code 501 with the
			// selection and event text.
			throw new AppException((short) 501, selection + "/" + event, e);
		}
	}

	@Override
	public String getCaption() {
		// The caption is the back hint from the settings, upper-cased when the subtitle setting
		// asks for it.
		return StringUtils2.applyCase(settings.commandBackHint, settings.subtitleUppercase);
	}

	@Override
	public byte getHeaderSeparatorWeight() {
		return settings.headerSeparatorLineweight;
	}

	@Override
	public byte getFooterSeparatorStyle() {
		return settings.footerSeparatorLinestyle;
	}

	@Override
	public ValueProvider getPaintProvider() {
		return core.observer;
	}

	@Override
	public boolean isTemporary() {
		// Reports the side navigation setting that nextState updates when the show-side-navigation
		// row changes.
		return settings.sideNavigationShown;
	}

	@Override
	public PreparedMenuHierarchy getIndexInfo() {
		// Asks the service for the index of an empty path with no extra filter.
		return controller.synevelService.getIndex(new String[0], null, false);
	}

	public final Vector getCategoryItems(String category) {
		// Returns the live Vector from categoryOptions, so changes to it change the category,
		// though not the already built items list.
		return (Vector) categoryOptions.get(category);
	}

	@Override
	public byte getValueFlags(int i) {
		return 0;
	}

	@Override
	public Integer[] getTimeouts() {
		return null;
	}

	@Override
	public Object getObject(int i) {
		return null;
	}

	@Override
	public Level getNewest() {
		return null;
	}

	@Override
	public boolean isInterruptible() {
		return false;
	}

	@Override
	public boolean isCancellable() {
		return true;
	}

	@Override
	public int getPriority() {
		// Fixed priority for this state, independent of the menu contents.
		return 7;
	}

	@Override
	public byte getValueByte(int i) {
		return 1;
	}

	@Override
	public boolean isBlocking() {
		return false;
	}

	@Override
	public PathKey[] getColumns() {
		return null;
	}

	@Override
	public java.lang.String[] getExtraArgs() {
		// Returns a new empty array on each call, never null.
		return new String[] {};
	}

	@Override
	public Model getHandler() {
		// This state acts as its own model for the screen.
		return this;
	}

	@Override
	public String toString() {
		return "ControllerStateMenuOptions=[]";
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
        // The footer separator color is read from the style object, whereas the separator style
        // and weight come from the settings.
        return getStyle().getFooterSeparatorStyle();
    }

    @Override
    public Object getProperty(int id) {
        // Both lookups accept an unshifted platform option id and return its stored value through
        // getItem.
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
        // Follows the persisted scrollbar setting that nextState updates when the scrollbar row
        // changes.
        return settings.scrollbarPersists;
    }

    @Override
    public byte getSlotByte(int index) {
        return 0;
    }

    @Override
    public Level getSound() {
        // Delegates to getNewest, which always returns null here.
        return getNewest();
    }
}
