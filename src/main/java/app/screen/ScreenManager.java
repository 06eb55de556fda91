/*
 * Builds and swaps the activity's page views for the screen models it is given, and on large
 * displays places them beside a collapsible side navigation list. openScreen records the model,
 * ids and callback, then posts this object to the activity handler; run later builds the page
 * through ScreenFactory on the UI thread. post, showDialog and the blocking calls hand their work
 * to that same handler. Fields such as currentScreen, currentPage, contentSize and the dialog
 * references are shared with the task classes in this package, which read and replace them. The
 * class also owns the sound pool, the notification ids and badge count, and follows the system
 * auto-rotate setting.
 */
package app.screen;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.app.RestartReceiver;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

import app.client.ClientMainActivity;
import app.client.ClientProxy;
import app.client.DrawableLoader;
import app.client.PreferenceSource;
import app.client.PropertiesStore;
import app.core.SplashScreenConfig;
import dialog.ImageMessageDialog;
import dialog.QuestionDialog;
import app.dispatch.AppConfig;
import app.dispatch.ControllerEvent;
import app.dispatch.EventHandler;
import app.dispatch.EventProcessor;
import app.dispatch.EventMessage;
import app.dispatch.Host;
import app.dispatch.Level;
import app.dispatch.StartupDelegate;
import app.files3.ExternalStorage;
import app.focus.events.Sequenced;
import app.config.MigrationAction;
import formdata.MapDataSource;
import app.layout.Node;
import app.list.PreparedMenuHierarchy;
import app.list.KeyEntry;
import app.list.PathKey;
import app.manager.AppSettings;
import events.Model;
import app.entry.NotificationHelper;
import sidebar.ScreenArgs;
import sidebar.SideBarAdapter;
import sidebar.SideBarListView;
import sidebar.SideBarView;
import app.store.RecordStoreAccess;
import app.style.ColorPair;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.table.Container;
import app.table.Table;
import app.tree.MemoryTreeManager;
import app.tree.TreeBuilder;
import app.tree.TreeNode;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui2.TextMetrics;
import app.ui3.CustomToast;
import app.ui3.ProgressDialog;
import app.util3.StringUtils2;
import listener.StateListener;

/**
 * The constructor registers the instance as ClientProxy's screenManager and callbackFour and as
 * the activity's activeManager, so other code reaches the live instance through those references.
 */
public class ScreenManager implements Host, StateListener, Runnable,
        ScreenArgs, ClientMainActivity.ActivityListener {
    public static final String TAG = ScreenManager.class.getSimpleName();
    /**
     * Static and shared by all instances. It is set from the saved SideBarCollapsed property when
     * refreshSideNav first builds the bar, or by setSideNavVisible, and stays false until then.
     */
    public static boolean sideNavVisible = false;
    /**
     * Width in pixels of the left pane, one third of the split width computed in
     * updateContentSizes, or 0 while the bar is hidden; run enables the page only while it is 0.
     */
    public static int sideNavWidth = 0;
    public final PreferenceSource preferences;
    public AppSettings engine;
    public EventHandler navState;
    /**
     * Progress dialog that DialogRunnable creates or retitles and dismissDialog cancels; it is
     * null when no dialog is open.
     */
    public ProgressDialog alertDialog;
    public AudioManager audioManager;
    /**
     * Question dialog that ShowDialogTask replaces; it is kept so the next task can dismiss it
     * first.
     */
    public QuestionDialog optionsDialog;
    /**
     * Image dialog that ImageDialogTask replaces and DismissDialogTask closes; it is null when
     * none is open.
     */
    public ImageMessageDialog imageDialog;
    public StartupDelegate controller;
    /**
     * Model of the screen last opened with a positive action id. run, applyTheme, updateStatusBar
     * and refreshSideNav read it, and refreshSideNav requires it to be a Container.
     */
    public Model currentScreen;
    public final ClientProxy appState;
    /**
     * openScreen resets this on every call, then sets it when the model or any of its items has
     * one of the listed item types.
     */
    public boolean needsFullscreen;
    public ContentObserver rotationObserver;
    /**
     * pageId and pageSize hold the screen id and action id from the last positive openScreen call.
     * run passes pageSize to ScreenFactory.create and sets pageId as the new page's screenId.
     */
    public int pageId;
    public int pageSize;
    public final ClientMainActivity appContext;
    public final ViewGroup rootLayout;
    public final ScreenFactory screenFactory;
    public final NotificationManager notificationManager;
    /**
     * Indices of items that already have a notification. showNotification skips an index found
     * here, and cancelNotification removes it again.
     */
    public final Vector notificationIds;
    /**
     * ShowDialogTask's dismiss listener sets this back to false when the question dialog closes.
     */
    public boolean dialogShown = false;
    /**
     * screenSize is the whole decor area, contentSize the page's share of it and leftSize the side
     * bar's share; openScreen seeds the first two, and updateContentSizes recomputes the last two.
     */
    public ScreenSize screenSize;
    public ScreenSize contentSize;
    public ScreenSize leftSize;
    /**
     * Page view currently placed in rootLayout in two-pane mode, removed before the next page view
     * is added.
     */
    public View contentView;
    /**
     * Page built by the last run; run drops it and replaces it with a newly created one.
     */
    public BaseScreen currentPage;
    public final Vibrator vibrator;
    /**
     * Startup progress bar, stopped and released by the first run.
     */
    public SmoothProgressBar progressBar;
    public SideBarView sideNavView;
    /**
     * Taken from the container's isTemporary in refreshSideNav; the side bar is shown only while
     * this is true.
     */
    public boolean sideNavAvailable;
    /**
     * Pool ids in load order, so index 0 is beep, 1 success, 2 alert, 3 warning and 4 error;
     * playSound indexes this list by Level.level.
     */
    public List<Integer> soundIds;
    public SoundPool soundPool;

    /**
     * Must be called on a thread with a Looper, because the rotation observer's Handler is created
     * here. The ClientProxy singleton must already hold its host activity, because the context,
     * services and display metrics all come from it.
     */
    public ScreenManager(final ScreenFactory factory, SmoothProgressBar progress,
                         final AppConfig config, final PreferenceSource preferences) {
        this.notificationIds = new Vector();
        this.currentPage = null;
        this.soundIds = new ArrayList<Integer>();
        this.needsFullscreen = false;
        // Reacts when the system auto-rotate setting changes from outside this process. With
        // rotation on, it applies the current screen's orientation; with rotation off, it locks to
        // whichever of portrait or landscape the device is in now.
        this.rotationObserver = new ContentObserver(new Handler()) {
            public void onChange(boolean selfChange) {
                if (!selfChange) {
                    try {
                        ContentResolver cr = appContext.getContentResolver();
                        int autoRotate = Settings.System.getInt(cr, Settings.System.ACCELEROMETER_ROTATION);
                        // currentScreen may still be null, because the observer is
                        // registered before any screen has been opened.
                        if (autoRotate == 1 && currentScreen != null)
                            ScreenUtils.setOrientation((String) currentScreen.getOrientation(3));
                        else if (autoRotate == 0) {
                            switch (appContext.getResources().getConfiguration().orientation) {
                                case Configuration.ORIENTATION_PORTRAIT:
                                    ScreenUtils.setOrientation("Portrait");
                                    break;
                                case Configuration.ORIENTATION_LANDSCAPE:
                                    ScreenUtils.setOrientation("Landscape");
                                    break;
                            }
                        }
                    } catch (Settings.SettingNotFoundException e) {
                        // A missing setting is only printed, and the orientation is left as it
                        // was.
                        e.printStackTrace();
                    }
                }
            }
        };
        this.appState = ClientProxy.getInstance();
        this.appContext = appState.host;
        this.preferences = preferences;
        new TextMetrics(appContext);
        new Dimens();
        notificationManager = (NotificationManager) appState.host.getSystemService(Context.NOTIFICATION_SERVICE);
        this.audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        // From API 21 the builder form is used; older versions use the constructor with the same
        // limit of 10 simultaneous streams.
        if (Build.VERSION.SDK_INT >= 21) {
            AudioAttributes attributes = new AudioAttributes.Builder().setUsage(5).setContentType(4).build();
            soundPool = new SoundPool.Builder().setAudioAttributes(attributes).setMaxStreams(10).build();
        } else {
            soundPool = new SoundPool(10, 5, 0);
        }

        this.soundPool.setOnLoadCompleteListener(new SoundLoadListener(this));
        // The load order fixes each sound's position in soundIds, which playSound maps straight
        // from Level.level.
        this.soundIds.add(this.soundPool.load(appContext, R.raw.beep, 1));
        this.soundIds.add(this.soundPool.load(appContext, R.raw.success, 1));
        this.soundIds.add(this.soundPool.load(appContext, R.raw.alert, 1));
        this.soundIds.add(this.soundPool.load(appContext, R.raw.warning, 1));
        this.soundIds.add(this.soundPool.load(appContext, R.raw.error, 1));
        progressBar = progress;
        screenFactory = factory;

        // Classifies the display from its full physical size in dp. If both sides are at least 500
        // dp the type is 2; otherwise a longer-to-shorter ratio above 1.15 gives 1, and anything
        // else gives 0. For example, 411 by 891 dp fails the first test but has a ratio of about
        // 2.17, so it is type 1; 600 by 960 dp is type 2.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        appState.host.getWindowManager().getDefaultDisplay().getRealMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        int height = displaymetrics.heightPixels;
        int dpiHeight = (int)ScreenUtils.pxToDp(height);
        int dpiWidth = (int)ScreenUtils.pxToDp(width);
        byte screenType = 0;
        if (dpiHeight >= 500 && dpiWidth >= 500) {
            screenType = 2; // large screen
        } else {
            // Equal sides keep the ratio at 1.0, so a square display under 500 dp stays type 0.
            float ratio = 1.0F;
            if (dpiWidth > dpiHeight) {
                ratio = (float)dpiWidth / (float)dpiHeight;
            } else if (dpiHeight > dpiWidth) {
                ratio = (float)dpiHeight / (float)dpiWidth;
            }
            if (ratio > 1.15F) {
                screenType = 1; // elongated screen
            }
        }

        // The classification is copied to ClientProxy and the screen factory so all three agree;
        // only type 2 produces the two-pane layout below.
        layoutMode = screenType;
        appState.state = layoutMode;
        screenFactory.mode = layoutMode;
        // A null config fails here with a NullPointerException; nothing else reads it.
        Objects.requireNonNull(config);
        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
        rootLayout = new LinearLayout(appState.getContext());
        rootLayout.setContentDescription("AndroidScreenManagerLinearLayout");
        // In mode 2 the root lays out horizontally, with a spacer Dimens.tinyGap wide and hidden
        // at first as child 0. refreshSideNav later inserts the side bar at index 0, giving the
        // order side bar, spacer, page. Other modes stack children vertically.
        if (layoutMode == 2) {
            ((LinearLayout) rootLayout).setOrientation(0);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
            rootLayout.setLayoutParams(params);
            this.spacerView = new View(appState.getContext());
            this.spacerView.setLayoutParams(new ViewGroup.LayoutParams(Dimens.tinyGap, -1));
            this.spacerView.setBackgroundColor(-16777216);
            this.spacerView.setVisibility(View.GONE);
            rootLayout.addView(this.spacerView, 0);
        } else {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
            rootLayout.setLayoutParams(params);
            ((LinearLayout) rootLayout).setOrientation(1);
        }
        // The rotation observer is registered last and also watches descendants of the setting's
        // URI (the true argument).
        appState.callbackFour = this;
        appState.screenManager = this;
        appContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, rotationObserver);
        appContext.activeManager = this;
    }

    /**
     * Finds this package's launcher activity among the activities that answer MAIN with the
     * LAUNCHER category, comparing package names without regard to case and keeping the first
     * match. It then broadcasts the count with the package and class names. If no launcher entry
     * of this package is found, nothing is sent.
     */
    public static void updateBadgeCount(Context context, int count) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        String launcherClassName = null;

        for (ResolveInfo resolveInfo : packageManager.queryIntentActivities(intent, 0)) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                launcherClassName = resolveInfo.activityInfo.name;
                break;
            }
        }

        if (launcherClassName != null) {
            Intent intentNotification = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intentNotification.putExtra("badge_count", count);
            intentNotification.putExtra("badge_count_package_name", context.getPackageName());
            intentNotification.putExtra("badge_count_class_name", launcherClassName);
            context.sendBroadcast(intentNotification);
        }
    }

    /**
     * The count comes from store.getStatus(false, true). Any exception, a null store included, is
     * swallowed and leaves the badge unchanged.
     */
    public static void updateBadge(Context context, RecordStoreAccess store) {
        try {
            int count = store.getStatus(false, true);
            updateBadgeCount(context, count);
        } catch (Exception e) {
        }
    }

    /**
     * With no dialog open, this only clears the field again.
     */
    public void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.cancel();
        }
        alertDialog = null;
    }

    /**
     * Posts at most one notification per item index. The index goes to NotificationHelper.post and
     * also serves as the PendingIntent request code, so each item gets its own launch intent
     * carrying SYNEVEL_ID and NOTIFICATION_START. Secret items pass event action 1 and others pass
     * -1. The badge is then refreshed from the store settings, so controller must be set before
     * this is called.
     */
    public void showNotification(KeyEntry item) {
        int id = item.index;
        if (!this.notificationIds.contains(id)) {
            NotificationManager manager = notificationManager;
            Context context = appState.host;
            Intent notifyIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            notifyIntent.addCategory("android.intent.category.LAUNCHER");
            notifyIntent.putExtra("SYNEVEL_ID", item.index);
            notifyIntent.putExtra("NOTIFICATION_START", true);
            PendingIntent intent = PendingIntent.getActivity(context, item.index, notifyIntent, 335544320);
            int eventAction = item.secret ? 1 : -1;
            NotificationHelper.post(manager, context, intent, item.name, item.joined, item.index, eventAction);
            notificationIds.add(item.index);
            updateBadge(this.appContext, this.controller.manager.dataAccess.getStoreSettings());
        }
    }

    /**
     * With the bar shown, the width minus the spacer gap is split one third to the bar and two
     * thirds to the page. For example, a 1920-pixel screen with tinyGap 4 leaves 1916, which gives
     * a 638-pixel left pane by integer division and a 1278-pixel page. Inside this branch the
     * local named sideNavWidth holds the page width, not the static field.
     */
    public final void updateContentSizes(boolean sideNavVisible) {
        if (sideNavVisible) {
            int splitWidth = this.screenSize.width - Dimens.tinyGap;
            int splitRight = splitWidth / 3 * 1;
            int sideNavWidth = splitWidth - splitRight;
            this.leftSize = new ScreenSize(splitRight, this.screenSize.height);
            ScreenManager.sideNavWidth = splitRight;
            this.contentSize = new ScreenSize(sideNavWidth, this.screenSize.height);
        } else {
            // Hidden: the bar gets no space and the page gets the full width, and a blended shadow
            // colour of the current screen is handed to SideBarView.
            this.leftSize = new ScreenSize(0, 0);
            this.sideNavWidth = 0;
            int sideNavWidth = this.screenSize.width;
            this.contentSize = new ScreenSize(sideNavWidth, this.screenSize.height);
            // A failure while reading the style, such as having no screen yet, is ignored so the
            // sizing above still stands.
            try {
                ColorPair pair = this.currentScreen.getStyle().getShadowColor();
                if (pair.isBlended()) {
                    SideBarView.lastBackgroundColor = pair.getFirstColor();
                }
            } catch (Exception e) {
                e.toString();
            }
        }
    }

    /**
     * Shows the bar only when the current container reports isTemporary. The first call builds the
     * view and restores the saved collapsed flag. Later calls rebuild the tree from the
     * container's index info when the container is valid, or else only refresh the node columns.
     * Every call then restyles the bar and recomputes the content sizes. Callers check for mode 2
     * and a Container before calling.
     */
    public final void refreshSideNav() {
        this.sideNavAvailable = ((Container) this.currentScreen).isTemporary();
        StyleState style = ((Container) this.currentScreen).getStyle();
        ((Container) this.currentScreen).getImageProvider();
        String collapsed;
        if (this.sideNavAvailable) {
            if (this.sideNavView == null) {
                collapsed = null;
                String basePath = PropertiesStore.propertiesPath;
                if (!StringUtils2.isEmpty("SideBarCollapsed")) {
                    try {
                        // Reads SideBarCollapsed from settings.properties in the app's external
                        // directory; if the file is missing or any read fails, collapsed stays
                        // null.
                        File dir = ExternalStorage.getAppExternalDir(ClientProxy.getInstance().host);
                        File settingsFile = new File(dir, "settings.properties");
                        if (settingsFile.exists()) {
                            Properties properties = new Properties();
                            FileInputStream stream = new FileInputStream(settingsFile);
                            try {
                                properties.load(stream);
                                collapsed = properties.getProperty("SideBarCollapsed");
                            } catch (Exception e) {
                                Log.e("f", "Exception: " + e.toString());
                            } finally {
                                try {
                                    stream.close();
                                } catch (Exception e) {
                                    Log.e("f", "Exception: " + e.toString());
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("f", "Exception: " + e.toString());
                    }
                }
                // The bar starts visible unless the saved value parses as true: "true" in any case
                // hides it, while a missing value or "yes" leaves it shown.
                ScreenManager.sideNavVisible = collapsed == null || !Boolean.parseBoolean(collapsed);
                this.sideNavView = new SideBarView(ClientProxy.getInstance().host, (Container) this.currentScreen, 1.0F, this);
                // Index 0 places the bar before the spacer, so it is the leftmost child.
                this.rootLayout.addView(this.sideNavView, 0);
            } else {
                SideBarView view;
                PreparedMenuHierarchy rootRow;
                PathKey[] rootColumns;
                // A valid container gets a full rebuild. The scroll position, offset and child
                // count are saved first, the adapter is detached while the tree is emptied and
                // rebuilt from the root row, and a new adapter is attached once the nodes are
                // ready.
                if (((Container) this.currentScreen).isValid()) {
                    view = this.sideNavView;
                    rootRow = ((Container) this.currentScreen).getIndexInfo();
                    rootColumns = ((Container) this.currentScreen).getColumns();
                    boolean editable = ((Container) this.currentScreen).isEditable();
                    view.titleView.setText(ClientProxy.getInstance().helper.getText("options-showSideNav"));
                    SideBarListView list = view.listView;
                    list.savedPosition = list.getScrollPosition();
                    list.savedOffset = list.getScrollOffset();
                    list.savedChildCount = list.getChildCount();
                    list.setAdapter(null);
                    // reset the tree state before rebuilding it
                    MemoryTreeManager manager = (MemoryTreeManager) list.treeManager;
                    // The manager is locked first and then its root node, while both are emptied
                    // and listeners are told the data changed.
                    synchronized (manager) {
                        manager.allNodes.clear();
                        TreeNode root = manager.rootNode;
                        synchronized (root) {
                            root.children.clear();
                            root.childIdCache = null;
                        }
                        manager.notifyDataChanged();
                    }
                    list.nodes.clear();
                    list.buildTree(rootRow, new TreeBuilder<>(list.treeManager));
                    Long rootId = 0L;
                    ((MemoryTreeManager) list.treeManager).expandBelow(rootId);
                    ((MemoryTreeManager) list.treeManager).collapseBelow(rootId);
                    list.updateNodes(rootColumns, true);
                    // The new adapter takes the list's current item colours and block together
                    // with the container's editable flag.
                    list.setAdapter(list.adapter = new SideBarAdapter(list.owner, list.nodes, 1, list.treeManager, list.listener, list.style.getItemColors(), list.block, editable));
                    list.restorePosition(true);
                } else {
                    // An invalid container keeps the existing tree: only the node columns are
                    // updated and the saved scroll position is restored.
                    view = this.sideNavView;
                    rootColumns = ((Container) this.currentScreen).getColumns();
                    SideBarListView list = view.listView;
                    list.savedPosition = list.getScrollPosition();
                    list.updateNodes(rootColumns, true);
                    list.restorePosition(false);
                }
            }
            // The bar and spacer show only on a landscape tablet while the user's preference is
            // on.
            this.setSideNavViewVisibility(this.isLandscapeTablet() && ScreenManager.sideNavVisible);
        } else {
            this.setSideNavViewVisibility(false);
        }

        // Restyles an existing bar on every call, even one just hidden. The colours come from the
        // current container's style, and the block, font and toggle icons come from the bar's own
        // model.
        if (this.sideNavView != null) {
            ((Container) this.currentScreen).getPrimaryBlock();
            this.sideNavView.installLayoutListener();
            ViewStyles.applyBackgroundFill(style.getPrimaryColor(), this.sideNavView.titleBarLayout, 1);
            ViewStyles.applyTextStyle(this.sideNavView.titleView, this.sideNavView.model.getTitleFont());
            SideBarListView list = this.sideNavView.listView;
            Point2 block = this.sideNavView.model.getPrimaryBlock();
            list.style = style;
            list.block = block;
            SideBarAdapter adapter = list.adapter;
            adapter.itemColors = style.getItemColors();
            adapter.block = block;
            // The toggle button gets a pressed-state drawable built from the bar's two icons.
            this.sideNavView.toggleButton.setBackground(StyleDrawables.createPressedBitmapStates(this.sideNavView.getContext(), (Bitmap) this.sideNavView.model.getImageProvider().getSideBarIcon(false), (Bitmap) this.sideNavView.model.getImageProvider().getSideBarIcon(true)));
            this.sideNavView.toggleButton.invalidate();
        }
        // Uses the same conditions as the visibility call above plus sideNavAvailable, so the page
        // takes the full width whenever the bar is not shown.
        this.updateContentSizes(this.isLandscapeTablet() && ScreenManager.sideNavVisible && this.sideNavAvailable);
    }

    /**
     * Locks the same monitor as run, which replaces currentPage. With no page built yet, it
     * returns an EventMessage built from null instead of the page's default callback.
     */
    public ControllerEvent getState() {
        synchronized (this) {
            if (this.currentPage == null) {
                return new EventMessage(null);
            }
            return this.currentPage.getDefaultCallback();
        }
    }

    /**
     * True when the app window is wider than two thirds of the physical display width and the
     * display is physically landscape. For example, on a 2560 by 1600 display a full-width window
     * gives a ratio of 1.0 and passes, while a 1200-pixel split-screen window gives 0.47 and
     * fails; any portrait display fails.
     */
    public final boolean isLandscapeTablet() {
        DisplayMetrics realMetrics = new DisplayMetrics();
        appState.host.getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
        double realHeight = realMetrics.heightPixels;
        double realWidth = realMetrics.widthPixels;
        appState.host.getWindowManager().getDefaultDisplay().getMetrics(realMetrics);
        double width = realMetrics.widthPixels;
        double ratio = width / realWidth;
        return ratio > 0.6666666666666666D && realWidth > realHeight;
    }

    /**
     * Saves the choice as its inverse in SideBarCollapsed, which refreshSideNav reads on its first
     * build. It then shows or hides the bar, resizes, and rebinds the current page to the new
     * content size. Unlike refreshSideNav, it does not check isLandscapeTablet or
     * sideNavAvailable.
     */
    public void setSideNavVisible(boolean visible) {
        PropertiesStore.saveSetting("SideBarCollapsed", Boolean.toString(!visible));
        this.setSideNavViewVisibility(visible);
        this.sideNavVisible = visible;
        this.updateContentSizes(visible);
        if (this.currentPage != null) {
            this.currentPage.bindModel(this.contentSize);
        }
    }

    /**
     * Plays the sound at position level.level at the current volume of stream 5 divided by its
     * maximum. For example, volume 3 of 7 plays at about 0.43 on both channels. A null or negative
     * level plays nothing, and an index past the five loaded sounds throws inside the try and is
     * ignored.
     */
    public final void playSound(Level level) {
        if (level != null && level.level >= 0) {
            float actualVolume = (float) this.audioManager.getStreamVolume(5);
            float maxVolume = (float) this.audioManager.getStreamMaxVolume(5);

            actualVolume /= maxVolume;
            try {
                Object soundId = this.soundIds.get(level.level);
                this.soundPool.play((Integer) soundId, actualVolume, actualVolume, 1, 0, 1.0F);
            } catch (Exception e) {
            }

        }
    }

    /**
     * The id is boxed so that Vector.remove drops that value rather than the element at that
     * position. The badge refresh afterwards needs controller to be set.
     */
    public void cancelNotification(int id) {
        this.notificationManager.cancel(id);
        this.notificationIds.remove(Integer.valueOf(id));
        updateBadge(this.appContext, this.controller.manager.dataAccess.getStoreSettings());
    }

    /**
     * Does nothing before a screen is opened.
     */
    public final void applyTheme() {
        if (this.currentScreen != null && this.rootLayout != null) {
            ColorPair shadowColor = this.currentScreen.getStyle().getShadowColor();
            ViewStyles.applyBackgroundFill(shadowColor, this.rootLayout, 0);
        }
    }

    /**
     * Failures, an unset engine included, are printed and not thrown to the caller.
     */
    public void sendMessage(int intArg, Object messageData) {
        try {
            engine.setCustomValueInternal(intArg, messageData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showDialog(String title, ThemeProvider provider) {
        this.appContext.handler.post(new DialogRunnable(this, title, provider));
    }

    /**
     * For a positive actionId, stores the model, ids and callback and posts this object so run
     * builds the page on the UI thread. The first call seeds both sizes from the decor size. A
     * zero or negative actionId other than 20 still recomputes sizes, the fullscreen flag and the
     * scale, but opens nothing. Apart from type 20, screen must be non-null and controller set.
     */
    @Override
    public void openScreen(int screenId, int actionId, Model screen, EventHandler callback) {
        // Type 20 is the minimized state (ControllerStateMinimized, or a silent sync started from
        // it), which has no model: no page is built and the activity goes to the background.
        if (actionId == 20) {
            this.appContext.handler.post(new Runnable() {
                public void run() {
                    appContext.moveTaskToBack(true);
                }
            });
            return;
        }
        if (this.screenSize == null) {
            this.screenSize = this.appState.getDecorSize();
        }
        if (this.contentSize == null) {
            this.contentSize = this.appState.getDecorSize();
        }
        this.needsFullscreen = false;
        // The listed item types set the flag either on the screen itself or, for a Node, on any of
        // its items.
        if (screen instanceof MapDataSource) {
            if (screen instanceof Node) {
                MapDataSource[] itemsToCheck = ((Node) screen).getItems();
                int i = 0;

                for (int itemsToCheckLength = itemsToCheck.length; i < itemsToCheckLength; ++i) {
                    MapDataSource item = itemsToCheck[i];
                    byte type = item.getItemType();
                    if (type == 11 || type == 12 || type == 30 || type == 32 || type == 34 || type == 38) {
                        this.needsFullscreen = true;
                    }
                }
            } else if (screen instanceof MapDataSource){
                byte type = ((MapDataSource) screen).getItemType();
                if (type == 11 || type == 12 || type == 30 || type == 32 || type == 34 || type == 38) {
                    this.needsFullscreen = true;
                }
            }
        }

        Context context = this.appState.getContext();
        // Tints the shared scrollbar drawable, which must be a GradientDrawable, with the screen's
        // background colour, and applies the scrollbar style to the theme before the page is
        // built.
        Drawable drawable = DrawableLoader.load(context, R.drawable.custom_vertical_scrollbar_drawable);
        ((GradientDrawable)drawable).setColor(screen.getStyle().getBackgroundColor());
        context.getTheme().applyStyle(R.style.ScrollBarStyle, true);
        // The split starts from the sync helper's side navigation flag; run recomputes it when it
        // builds the page.
        updateContentSizes(this.controller.manager.syncHelper.sideNavigationShown);
        SplashScreenConfig.scale = screen.getRatio();
        if (actionId > 0) {
            this.pageId = screenId;
            this.pageSize = actionId;
            this.currentScreen = screen;
            this.navState = callback;
            ClientMainActivity.prepare(this.appContext);
            // Only the first Table screen schedules the alarm, because
            // ClientMainActivity.restartIntent stays set afterwards. The first broadcast comes 30
            // seconds from now.
            if (this.currentScreen instanceof Table && ClientMainActivity.restartIntent == null) {
                // schedule the restart receiver every 30 seconds
                AlarmManager alarmManager = (AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE);
                ClientMainActivity.restartIntent = PendingIntent.getBroadcast(this.appContext, 0, new Intent(this.appContext, RestartReceiver.class), 67108864);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 30000L, 30000L, ClientMainActivity.restartIntent);
            }
            // run reads these fields when it executes, not when it is posted, so it builds
            // whichever screen was set last.
            this.appContext.handler.post(this);
            updateBadge(this.appContext, this.controller.manager.dataAccess.getStoreSettings());
        }

    }

    /**
     * 0 and 8 are View.VISIBLE and View.GONE. The spacer follows the bar, and either may be null.
     */
    public final void setSideNavViewVisibility(boolean visibility) {
        if (this.sideNavView != null) {
            this.sideNavView.setVisibility(visibility ? 0 : 8);
        }
        if (this.spacerView != null) {
            this.spacerView.setVisibility(visibility ? 0 : 8);
        }
    }

    /**
     * From Android M, colours the status bar with the screen's primary colour and picks the icon
     * tone by that colour's brightness.
     */
    public final void updateStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.currentScreen != null) {
            Activity activity = ClientProxy.getInstance().host;
            Window window = activity.getWindow();
            // setStatusBarColor takes effect only when the window is not translucent and draws the
            // system bar backgrounds.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            int color = this.currentScreen.getStyle().getPrimaryColor().getMixedColor();
            window.setStatusBarColor(color & 0xE0FFFFFF); // mask the alpha channel with 0xE0

            // darkness is one minus the weighted brightness. White gives about 0.004, so the
            // light-status-bar flag is set and the icons turn dark; black gives 1.0 and mid-grey
            // 128 gives exactly 0.5, and both clear the flag.
            float darkness = 1 - (0.299F * Color.red(color) + 0.587F * Color.green(color) + 0.114F * Color.blue(color)) / 256;
            View decor = activity.getWindow().getDecorView();
            if (darkness < 0.5F) {
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    /**
     * Runs on the UI thread from the handler, under the same lock as getState. It stops the
     * startup bar, closes any progress dialog and applies the orientation, then replaces the page
     * with one built by ScreenFactory from pageSize, currentScreen and contentSize. In mode 2 with
     * a container the page sits beside the side bar in rootLayout; otherwise the page view alone
     * becomes the activity's content.
     */
    public void run() {
        synchronized (this) {
            this.updateStatusBar();
            CustomToast.cancelCurrent();

            if (this.progressBar != null) {
                fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable drawable = (fr.castorflex.android.smoothprogressbar.SmoothProgressDrawable) this.progressBar.getIndeterminateDrawable();
                drawable.progressiveStop();
            }

            this.progressBar = null;
            this.dismissDialog();
            int leftWidth = this.leftSize.width;
            ScreenUtils.dpToPx(3.0F);
            int rightWidth = this.contentSize.width;
            // Needs currentScreen, which only a positive openScreen sets.
            ScreenUtils.setOrientation((String) this.currentScreen.getOrientation(3));
            if (this.currentPage != null) {
                this.currentPage.refresh();
            }

            this.currentPage = null;
            // refreshSideNav runs before the page is created, so contentSize already reflects
            // whether the bar is shown.
            if (this.layoutMode == 2 && this.currentScreen instanceof Container) {
                this.refreshSideNav();
            }

            if (this.layoutMode == 2 && this.currentScreen instanceof Container) {
                this.currentPage = this.screenFactory.create(this.pageSize, this.currentScreen, this.contentSize, this);
                this.currentPage.screenId = this.pageId;
                this.currentPage.dispatcher = this.navState;
                this.currentPage.onResult(this.currentScreen);
                View contentView = this.currentPage.getView();
                if (this.currentPage != null) {
                    // The page is enabled only when a bar exists and could show on a landscape
                    // tablet but currently has zero width, that is, when it is collapsed.
                    this.currentPage.setEnabled(this.sideNavAvailable && this.isLandscapeTablet() && sideNavWidth == 0);
                }
                if (contentView != null) {
                    // The previous page view is removed first, so rootLayout holds the bar, the
                    // spacer and a single page.
                    if (this.contentView != null) {
                        this.rootLayout.removeView(this.contentView);
                    }
                    this.contentView = contentView;
                    // Zero width with weight 2 makes the page fill the width that remains beside
                    // the bar and spacer.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 2.0F);
                    contentView.setLayoutParams(params);
                    this.rootLayout.addView(this.contentView);
                    this.appContext.setContentView(this.rootLayout);
                    this.rootLayout.setFilterTouchesWhenObscured(true);
                }
            } else {
                // Single pane: the sizes fall back to the full width and the page is created
                // disabled.
                this.updateContentSizes(false);
                this.currentPage = this.screenFactory.create(this.pageSize, this.currentScreen, this.contentSize, this);
                this.currentPage.screenId = this.pageId;
                this.currentPage.dispatcher = this.navState;
                this.currentPage.onResult(this.currentScreen);
                View contentView = this.currentPage.getView();
                if (this.currentPage != null) {
                    this.currentPage.setEnabled(false);
                }
                if (contentView != null) {
                    ViewStyles.applyBackgroundFill(this.currentScreen.getStyle().getShadowColor(), contentView, 0);
                    this.appContext.setContentView(contentView);
                    contentView.setFilterTouchesWhenObscured(true);
                }
            }

            // The activity's active and visible screen references follow the new page.
            if (this.currentPage != null) {
                this.appContext.activeScreen = this.currentPage;
                this.appContext.visibleScreen = this.currentPage;
            }

            // Waits 100 ms; if the ringer is normal (2) or vibrate (1), it waits another 500 ms
            // and then vibrates for 500 ms. wait releases this monitor meanwhile, but the calling
            // thread pauses for up to 600 ms. Any exception, an interruption included, skips the
            // vibration.
            if (this.currentScreen.isVibrate()) {
                synchronized (this) {
                    try {
                        this.wait(100L);
                        AudioManager audioManager = (AudioManager) this.appState.host.getSystemService(Context.AUDIO_SERVICE);
                        int ringerMode = audioManager.getRingerMode();
                        if (ringerMode == 2 || ringerMode == 1) {
                            this.wait(500L);
                            this.vibrator.vibrate(500L);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            this.playSound(this.currentScreen.getSound());
            this.applyTheme();
        }
    }

    /**
     * Hands an update of the current state to the page that is shown, on the UI thread.
     */
    public void post(Sequenced event, EventProcessor processor) {
        // PostRunTask uses currentPage, so a page must have been built by run before the task
        // executes.
        this.appContext.handler.post(new PostRunTask(this, event, processor));
    }

    /**
     * A blocking state starts on an event: the window takes no touches until callEnded.
     */
    @Override
    public void callStarted() {
        // The flag makes repeated starts post a single flag change until callEnded clears it.
        if (!this.blocking) {
            this.blocking = true;
            this.appContext.handler.post(new Runnable() {
                public void run() {
                    appContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
        }
    }

    @Override
    public void callEnded() {
        // Only an active blocking state is ended; extra calls post nothing.
        if (this.blocking) {
            this.blocking = false;
            this.appContext.handler.post(new Runnable() {
                public void run() {
                    appContext.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
        }
    }

    /**
     * Shows the migration notice while the stored data is migrated; the first screen that opens
     * cancels it, as it cancels every toast.
     */
    public void showMigration(final String text, MigrationAction action) {
        this.appContext.handler.post(new Runnable() {
            public void run() {
                CustomToast.show(appContext, text, Point2.DEFAULT_BLACK, Toast.LENGTH_LONG);
            }
        });
    }

    /**
     * blocking is true between callStarted and callEnded.
     */
    public boolean blocking;
    /**
     * Display type 0, 1 or 2 from the constructor; only 2 builds the spacer and the side bar.
     */
    public byte layoutMode;
    /**
     * Created only in mode 2 and null otherwise.
     */
    public View spacerView;
}
