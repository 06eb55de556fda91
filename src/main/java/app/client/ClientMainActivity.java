/*
 * The work is split between the UI thread and StartupThread: onCreate only builds the shared
 * AppConfig, the properties store, the global ClientProxy, the splash view and the ScreenManager,
 * in that order, then leaves the slow setup to the thread. After that the activity acts as a hub.
 * Bound-service messengers carry events from other apps into the controller, and results of
 * started activities go to ClientProxy callbacks. Keys and lifecycle changes go to the current
 * screens, and the record store methods wrap single NotificationDao calls on one shared database.
 */
package app.client;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.codec.StoredNotification;
import app.core.SplashScreenConfig;
import app.dispatch.AppConfig;
import app.dispatch.EventMessage;
import app.dispatch.ExternalEventData;
import app.dispatch.Listener;
import app.dispatch.StartupDelegate;
import app.masterdata.ExtendedSynevel;
import app.push.NotificationDao;
import app.push.PushAlarmHelper;
import app.questions.QuestionViewObserver;
import app.screen.BaseScreen;
import app.screen.ScreenFactory;
import app.screen.ScreenManager;
import app.storage.DatabaseManager;
import app.storage.SynevelDatabaseHelper;
import app.store.RecordStoreAccess;
import app.ui.CrashReporter;
import app.ui.PendingHandler;

import bluetooth.BluetoothEnabler;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * The client's main activity. It builds the properties, the ClientProxy, the splash screen and the
 * ScreenManager, shows the splash with a progress bar, and starts the StartupThread, which builds
 * the app services (createAppContext) and the StartupDelegate and runs the first command. It is the
 * store of the push notifications that the record store reads, and it forwards the keys and the
 * pause and resume of the activity to the screen that is shown.
 */
public abstract class ClientMainActivity extends BaseActivity
        implements Listener, EventSink, RecordStoreAccess, PreferenceSource {

    /**
     * The pending intent of a start that came with no intent.
     */
    public static final PendingIntent NO_INTENT = null;

    /**
     * The alarm that starts the client again while a table screen is open; set once a process.
     */
    public static PendingIntent restartIntent;

    /**
     * Told when the activity's windows change; the ScreenManager registers itself.
     */
    public interface ActivityListener {
    }

    public final PendingHandler handler = new PendingHandler();
    /**
     * One AppConfig, created in onCreate and shared by the properties store, ClientProxy and
     * ScreenManager.
     */
    public AppConfig session;
    public app.core.AppContext config;
    public PropertiesStore runner;
    public SplashScreenConfig imageSource;
    public ScreenManager screenManager;
    public StartupDelegate startup;
    public SmoothProgressBar progressBar;
    public NotificationManager notificationManager;
    /**
     * Messenger of the foreground service; a failed send clears it, and from then on sendMessage
     * does nothing.
     */
    public Messenger messenger;
    /**
     * Set when the external event service connects, and cleared on disconnect or when registration
     * fails; onDestroy unbinds only while it is set.
     */
    public Messenger eventListener;
    public int synevelId = 0;
    public List<Byte> featureCodes;
    public ActivityListener activeManager;
    /**
     * Receives the activity's pause and resume; key presses go to visibleScreen instead.
     */
    public BaseScreen activeScreen;
    public BaseScreen visibleScreen;
    public View systemUiView;
    /**
     * Database of the push notification store. Every access below acquires it and releases it in a
     * finally block, so a failing DAO call never leaves it held, while its exception still reaches
     * the caller.
     */
    public DatabaseManager notifications;
    public Dialog pendingDialog;

    /**
     * Hands the events of other apps (through ExternalEventListenerService) to the controller as
     * event 249.
     */
    public final Messenger replyMessenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            ExternalEventData data = new ExternalEventData();
            // The message code serves as both the event key and the request id.
            data.eventKey = msg.what;
            data.requestId = msg.what;
            // The JSON text travels in the bundle under the key "JSON"; a message without a bundle
            // gives null.
            data.jsonData = msg.getData() == null ? null : msg.getData().getString("JSON");
            StartupDelegate delegate = ClientMainActivity.this.startup;
            // Events that arrive before the delegate and its runner exist are dropped.
            if (delegate != null && delegate.runner != null) {
                delegate.runner.dispatchEvent(delegate.runner.getSequence(), 249, new EventMessage(data));
            }
        }
    });

    /**
     * Registers this client with the ExternalEventListenerService (message 1111).
     */
    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ClientMainActivity.this.eventListener = new Messenger(binder);
            Message msg = Message.obtain(null, 1111);
            // replyTo gives the service its address for sending events back, which is
            // replyMessenger above.
            msg.replyTo = ClientMainActivity.this.replyMessenger;
            try {
                ClientMainActivity.this.eventListener.send(msg);
            } catch (Exception e) {
                // If the registration cannot be sent, the service has no reply address, so the
                // reference is dropped.
                ClientMainActivity.this.eventListener = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ClientMainActivity.this.eventListener = null;
        }
    };

    public abstract QuestionViewObserver createQuestionViewObserver();

    public abstract app.core.AppContext createAppContext(SplashScreenConfig splashScreenConfig, AppConfig config);

    public abstract List<Byte> getSupportedFeatureCodes(Context context);

    public abstract void setSoftInputMode(int mode);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first, so from here on uncaught exceptions on threads without a handler of
        // their own reach CrashReporter.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(this));
        this.systemUiView = getWindow().getDecorView();
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        this.notifications = DatabaseManager.getInstance(new SynevelDatabaseHelper(getApplicationContext()));
        this.session = new AppConfig();
        this.runner = new PropertiesStore(this.session, this);
        // The global instance is set before the startup thread runs; onActivityResult reads it and
        // returns early while it is null.
        ClientProxy.instance = new ClientProxy(this, this, this.runner, this.session);
        this.featureCodes = getSupportedFeatureCodes(this);
        // Takes the properties store, so it has to be built after it.
        this.imageSource = new SplashScreenConfig(this, this.runner);

        LinearLayout splash = new LinearLayout(this);
        splash.setOrientation(LinearLayout.VERTICAL);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(this.imageSource.backgroundColor);
        ImageView image = new ImageView(this);
        Bitmap bitmap = this.imageSource.getSplashBitmap();
        if (bitmap != null) {
            image.setImageBitmap(bitmap);
        }
        // Width wrap_content, height 0 with weight 1, so the image fills all the height the
        // progress bar leaves.
        splash.addView(image, new LinearLayout.LayoutParams(-2, 0, 1.0F));
        this.progressBar = new SmoothProgressBar(this);
        this.progressBar.setIndeterminate(true);
        // Full width and wrap_content height, below the image.
        splash.addView(this.progressBar, new LinearLayout.LayoutParams(-1, -2));
        setContentView(splash);

        // Built after the progress bar exists, because it is handed that bar.
        this.screenManager = new ScreenManager(new ScreenFactory(this.session, createQuestionViewObserver()),
                this.progressBar, this.session, this);
        // Startup runs off the UI thread; until startup is set, requestAction and the external
        // event handler drop what they get.
        new StartupThread(this).start();
    }

    /**
     * Readies the activity for the next screen: a focus request of the screen before is no
     * longer pending.
     */
    public static void prepare(ClientMainActivity activity) {
        activity.handler.enabled = false;
    }

    /**
     * Builds the app services for this session.
     */
    public app.core.AppContext createConfig(SplashScreenConfig splashScreenConfig, AppConfig config) {
        return createAppContext(splashScreenConfig, config);
    }

    public StartupDelegate getStartupDelegate() {
        return this.startup;
    }

    /**
     * Starts the push listener when push is switched on and the listener is not running yet.
     */
    public void startServices() {
        // Every link is null-checked, so before startup is done this does nothing; the active
        // check keeps a second listener and alarm from being started.
        if (this.startup != null && this.startup.config != null && this.startup.config.pushEnabled
                && !PushAlarmHelper.isListenerActive(this)) {
            PushAlarmHelper.startListenerService(this);
            PushAlarmHelper.scheduleRepeatingAlarm(this, 0, false);
        }
    }

    /**
     * Tells the foreground service that the client is active (10) or not (11); arg1 12 adds that
     * the push listener is active too.
     */
    public void sendMessage(int what) {
        Messenger target = this.messenger;
        if (target == null) {
            return;
        }
        Message msg = Message.obtain(null, what);
        msg.arg1 = PushAlarmHelper.isListenerActive(this) ? 12 : 0;
        try {
            target.send(msg);
        } catch (Exception e) {
            // A failed send drops the messenger, so later calls return at once instead of failing
            // again.
            this.messenger = null;
        }
    }

    /**
     * Hands an action of the shown screen to the controller.
     */
    public void requestAction(int action) {
        StartupDelegate delegate = this.startup;
        if (delegate != null && delegate.runner != null) {
            delegate.runner.postEvent(delegate.runner.getSequence(), action);
        }
    }

    /**
     * The push notifications that are stored, to register with the push manager.
     */
    public ExtendedSynevel[] loadMovelets() throws Exception {
        SQLiteDatabase db = this.notifications.acquire();
        try {
            return NotificationDao.getAllNotifications(db);
        } finally {
            this.notifications.release();
        }
    }

    public boolean hasSynevel(int id) {
        try {
            // Any failure of the store counts as no record rather than reaching the caller.
            return hasRecord(id);
        } catch (Exception e) {
            return false;
        }
    }

    // The push notification store (the SynevelNotification table).

    @Override
    public void setFlag(int key, boolean value) throws Exception {
        SQLiteDatabase db = this.notifications.acquire();
        try {
            NotificationDao.setDeleteFlag(db, key, value);
        } finally {
            this.notifications.release();
        }
    }

    @Override
    public void setRecordListener(ExtendedSynevel synevel) throws Exception {
        SQLiteDatabase db = this.notifications.acquire();
        try {
            NotificationDao.insertNotificationIfAbsent(db, synevel);
        } finally {
            this.notifications.release();
        }
    }

    @Override
    public void setRecordFlag(int key, boolean value) throws Exception {
        SQLiteDatabase db = this.notifications.acquire();
        try {
            NotificationDao.setValidFlag(db, key, value);
        } finally {
            this.notifications.release();
        }
    }

    @Override
    public void open() throws Exception {
    }

    @Override
    public boolean hasRecord(int key) throws Exception {
        SQLiteDatabase db = this.notifications.acquire();
        try {
            return NotificationDao.isNotificationValid(db, key);
        } finally {
            this.notifications.release();
        }
    }

    /**
     * Nothing to write here: the push listener stores the notifications it receives.
     */
    @Override
    public void writeBytes(int key, byte[] data) throws Exception {
    }

    @Override
    public void close() throws Exception {
        SQLiteDatabase db = this.notifications.acquire();
        try {
            // Deletes every stored notification, so closing the store empties the whole table.
            db.execSQL("DELETE FROM SynevelNotification");
        } finally {
            this.notifications.release();
        }
    }

    @Override
    public StoredNotification getRecordInfo(int key) throws Exception {
        SQLiteDatabase db = this.notifications.acquire();
        try {
            return NotificationDao.getNotification(db, key);
        } finally {
            this.notifications.release();
        }
    }

    @Override
    public boolean isRecordDeleted(int key) throws Exception {
        return getRecordInfo(key) != null;
    }

    @Override
    public int getStatus(boolean includeDeleted, boolean force) throws Exception {
        SQLiteDatabase db = this.notifications.acquire();
        try {
            return NotificationDao.countNotifications(db, includeDeleted, force);
        } finally {
            this.notifications.release();
        }
    }

    @Override
    public void deleteRecord(int key) throws Exception {
        SQLiteDatabase db = this.notifications.acquire();
        try {
            NotificationDao.deleteNotification(db, key);
        } finally {
            this.notifications.release();
        }
    }

    /**
     * The stored documents were dropped; the activity keeps none of them.
     */
    @Override
    public void onDocumentsReset() {
    }

    /**
     * The startup listeners finished: the session is over.
     */
    @Override
    public void onFinished() {
        finish();
    }

    public Context getContext() {
        return this;
    }

    /**
     * Hands an activity's result to the ClientProxy callback of its request code: 0 and 8 the
     * built-in camera screens, 5 the image chooser, 1 the full-size image, 2 the Bluetooth
     * enabling, 3 the location settings, 6 the system's camera app; the listeners get every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ClientProxy proxy = ClientProxy.instance;
        if (proxy == null) {
            return;
        }
        // The listeners get every result first, including request codes that no case below
        // handles.
        for (PreferenceManager.OnActivityResultListener listener : proxy.activityResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        // ok needs both RESULT_OK and an intent; a cancelled result or one without data hands null
        // values to the camera callbacks.
        boolean ok = resultCode == RESULT_OK && data != null;
        try {
            switch (requestCode) {
                case 0:
                    // Each case clears its started flag before anything else, so the flag is reset
                    // even when no callback is set.
                    proxy.cameraStarted = false;
                    if (proxy.cameraCallback != null) {
                        proxy.cameraCallback.onImageCapturedWithRotateFlag(ok ? data.getStringExtra("imageData") : null,
                                ok ? data.getStringExtra("imageFileName") : null, ok && data.getBooleanExtra("rotate", false));
                    }
                    break;
                case 8:
                    proxy.cameraStarted = false;
                    if (proxy.cameraCallback != null) {
                        proxy.cameraCallback.onImageCapturedWithRotation(ok ? data.getStringExtra("imageData") : null,
                                ok ? data.getStringExtra("imageFileName") : null, ok ? data.getIntExtra("rotate degree", 0) : 0);
                    }
                    break;
                case 6:
                    proxy.cameraStarted = false;
                    if (proxy.cameraCallback != null) {
                        // This case does not read the intent; the name comes from proxy.photoFile
                        // and is passed as both the image data and the file name.
                        String name = resultCode == RESULT_OK && proxy.photoFile != null ? proxy.photoFile.getName() : null;
                        proxy.cameraCallback.onImageCapturedWithRotateFlag(name, name, false);
                    }
                    break;
                case 5:
                    proxy.startedFive = false;
                    if (ok && data.getData() != null && proxy.cameraCallback != null) {
                        // The chosen content is read in 8 KB chunks into memory and handed over
                        // whole, named by its last path segment. The stream is closed in the
                        // finally block even if reading fails.
                        InputStream in = getContentResolver().openInputStream(data.getData());
                        try {
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            byte[] buffer = new byte[8192];
                            // The loop ends at end of stream (-1) and also on a read that returns
                            // 0 bytes.
                            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                                bytes.write(buffer, 0, n);
                            }
                            proxy.cameraCallback.onImageDataReceived(bytes.toByteArray(), data.getData().getLastPathSegment());
                        } finally {
                            in.close();
                        }
                    }
                    break;
                case 1:
                    proxy.fullSizeStarted = false;
                    if (proxy.fullSizeCallback != null) {
                        proxy.fullSizeCallback.onChanged(resultCode == RESULT_OK);
                    }
                    break;
                case 2:
                    proxy.imageStarted2 = false;
                    // Only a BluetoothEnabler callback is served, and it learns the outcome
                    // through its success and finished fields rather than through a call.
                    if (proxy.callbackTwo instanceof BluetoothEnabler) {
                        BluetoothEnabler enabler = (BluetoothEnabler) proxy.callbackTwo;
                        enabler.success = resultCode == RESULT_OK;
                        enabler.finished = true;
                    }
                    break;
                case 3:
                    proxy.startedThree = false;
                    if (proxy.callbackThree != null) {
                        // The result code is ignored; the callback learns whether the GPS provider
                        // is enabled now, and false when no LocationManager is available.
                        LocationManager locations = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        proxy.callbackThree.onResult(locations != null
                                && locations.isProviderEnabled(LocationManager.GPS_PROVIDER));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Failures of any case, such as content that cannot be opened, go to the startup
            // delegate; before startup exists they are dropped.
            if (this.startup != null) {
                this.startup.reportException(e);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BaseScreen screen = this.visibleScreen;
        // The visible screen gets the key first; default handling such as Back runs only when the
        // screen does not consume it.
        if (screen != null && screen.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The service hears of the pause before the screen does; the screen is null until one is
        // active.
        sendMessage(11);
        if (this.activeScreen != null) {
            this.activeScreen.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sendMessage(10);
        if (this.activeScreen != null) {
            this.activeScreen.onResume();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Unbinds only while a registered listener exists; the catch keeps a failing unbind
            // from stopping super.onDestroy.
            if (this.eventListener != null) {
                unbindService(this.connection);
            }
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
