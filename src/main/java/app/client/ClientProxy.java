/*
 * Wraps the host ClientMainActivity for the rest of the client: it exposes its context, display
 * sizes and layout inflater, starts camera and full-size image sub-activities for result, and
 * relays Bluetooth discovery broadcasts. Each start method stores a callback field and sets a
 * started flag. finishActivityForRequest later uses the same request code to close that activity
 * and drop its callback. The constructor also probes device features and reads a bundled
 * properties resource to set licenseValid. getInstance hands out a static instance, and the system
 * camera path depends on it.
 */
package app.client;


import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.FileProvider;

import app.core.Translator;
import app.dispatch.AppConfig;
import app.dispatch.AttributeSource;
import app.dispatch.Dispatcher;
import app.dispatch.Host;
import app.dispatch.Listener;
import app.error.AppException;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import app.ui.util.ScreenSize;
import app.ui2.Dimens;
import app.util3.StringUtils2;
import barcode.scanner.ScanCallback;
import bluetooth.BluetoothScanner;
import listener.BooleanCallback;
import listener.BooleanListener;
import listener.CameraCallback;
import listener.DeviceDiscoveryListener;
import listener.EnableListener;
import listener.StateListener;
import config.AnswerTypes;

import com.zenlaro.client.android.activities.Camera2Activity;
import com.zenlaro.client.android.activities.CameraActivity;
import com.zenlaro.client.android.activities.FullSizeImageActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import app.files.ImageNames;

public class ClientProxy {
    /**
     * Returned by getInstance; nothing in this class assigns it, so it must be set before
     * getInstance or startIntentCamera is used.
     */
    public static ClientProxy instance;
    public final Listener config;
    public final AttributeSource registry;
    public final ClientMainActivity host;
    /**
     * Starts true and stays true when the properties resource is absent; the constructor clears it
     * only when loading fails or one of the three key properties is empty.
     */
    public boolean licenseValid = true;
    public boolean hasMaps = false;
    public boolean hasCamera = false;
    public Host screenManager;
    public Dispatcher settings;
    public final Translator helper;
    public DeviceDiscoveryListener bluetoothListener = null;
    public EnableListener callbackTwo = null;
    public BooleanCallback callbackThree = null;
    public CameraCallback cameraCallback = null;
    /** The file that the system's camera app writes its picture to (request 6). */
    public File photoFile;
    public BooleanListener fullSizeCallback = null;
    public StateListener callbackFour = null;
    public ScanCallback scanCallback = null;
    /**
     * Each started flag is set when its activity is launched, and finishActivityForRequest calls
     * finishActivity only while the flag is set; cameraStarted is set by the launches with codes
     * 0, 6 and 8 but checked only for 0 and 8.
     */
    public boolean cameraStarted = false;
    public boolean fullSizeStarted = false;
    public boolean imageStarted2 = false;
    public boolean startedThree = false;
    public boolean startedFive = false;
    /**
     * Collections.synchronizedList makes each single add, remove or get synchronized; iterating
     * still needs a lock on the list.
     */
    public List<PreferenceManager.OnActivityResultListener> activityResultListeners = Collections.synchronizedList(
        new ArrayList());
    public byte state;

    /**
     * appConfig must be non-null but is not kept; helper, hasMaps and hasCamera come from the
     * host's base context, so the host must already have one attached.
     */
    public ClientProxy(ClientMainActivity host, Listener config, AttributeSource registry,
        AppConfig appConfig) {
        this.host = host;
        this.config = config;
        this.registry = registry;
        Objects.requireNonNull(appConfig);
        this.helper = new Translator(getContext());
        this.hasMaps = hasSharedLibrary(this.getContext(), "com.google.android.maps");
        this.hasCamera = this.getContext().getPackageManager().hasSystemFeature(
            "android.hardware.camera");
        // The file is looked up as a class loader resource at that path rather than through
        // Android resources, and a null stream leaves licenseValid untouched.
        InputStream inStream = host.getClass().getClassLoader()
            .getResourceAsStream("res/raw/properties.properties");
        if (inStream != null) {
            Properties props = new Properties();

            try {
                props.load(inStream);
                String company = props.getProperty("PDF-Key-Company", "");
                String email = props.getProperty("PDF-Key-Mail", "");
                String key = props.getProperty("PDF-Key-Serial", "");
                // A missing property yields the empty default, so an absent key and an empty value
                // both clear licenseValid.
                if (StringUtils2.isEmpty(company) || StringUtils2.isEmpty(email)
                    || StringUtils2.isEmpty(key)) {
                    this.licenseValid = false;
                }
            } catch (IOException ex) {
                this.licenseValid = false;
            } finally {
                // Closed in finally so the stream is released whether load succeeds or throws.
                AnswerTypes.closeQuietly(inStream);
            }
        }

    }

    /**
     * Throws a RuntimeException instead of returning null, so callers fail at once when instance
     * was never assigned.
     */
    public static ClientProxy getInstance() {
        if (instance == null) {
            throw new RuntimeException(
                "ZenlaroClientProxy needs to be inialized in startUp in main");
        } else {
            return instance;
        }
    }

    /**
     * Scans the system shared library names for an exact, case-sensitive match with feature, and
     * returns false when the package manager reports no libraries or feature is empty. Example:
     * with libraries ["a", "com.google.android.maps"] and that second name as feature, the loop
     * stops at index 1 and returns true.
     */
    public static boolean hasSharedLibrary(Context context, String feature) {
        String[] sharedLibs = context.getPackageManager().getSystemSharedLibraryNames();
        if (sharedLibs == null) {
            return false;
        } else {
            String[] libs = sharedLibs;
            int count = sharedLibs.length;
            boolean found = false;

            for (int index = 0; index < count; ++index) {
                String lib = libs[index];
                if (!StringUtils2.isEmpty(feature) && feature.equals(lib)) {
                    found = true;
                    break;
                }
            }

            return found;
        }
    }

    /**
     * Shows an alert whose message is title followed by a restart hint; both the Ok button and
     * cancelling the dialog finish the given activity, each through its own ActivityCloser.
     */
    public static void showMemoryError(String title, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Java VM Memory exceeded!");
        builder.setMessage(title + "\n\nPlease shutdown the Zenlaro and restart.");
        builder.setPositiveButton("Ok", new ActivityCloser(activity));
        builder.setOnCancelListener(new ActivityCloser(activity));
        builder.show();
    }

    /**
     * Undoes a start method for the given request code: it finishes the sub-activity only if its
     * started flag is set, then clears the matching callback. Codes 0 and 8 are the two built-in
     * camera activities from launchCameraIntent, 1 is the full-size viewer and 6 the system
     * camera; 4 and unknown codes do nothing.
     */
    public void finishActivityForRequest(int requestCode) {
        switch (requestCode) {
            case 0:
                if (this.cameraStarted) {
                    this.host.finishActivity(0);
                }

                this.cameraCallback = null;
                break;
            case 1:
                if (this.fullSizeStarted) {
                    this.host.finishActivity(1);
                }

                this.fullSizeCallback = null;
                Context context = this.host;
                int initialValue = FullSizeImageActivity.INITIAL_VALUE;
                // Removes the temporary image that showFullSizeImage wrote under the same name.
                context.deleteFile("FullSizeImageTemp.jpg");
                break;
            case 2:
                if (this.imageStarted2) {
                    this.host.finishActivity(2);
                }

                this.callbackTwo = null;
                break;
            case 3:
                if (this.startedThree) {
                    this.host.finishActivity(3);
                }

                this.callbackThree = null;
                break;
            case 4:
            default:
                break;
            // This is the only case that resets its started flag.
            case 5:
                if (this.startedFive) {
                    this.host.finishActivity(5);
                }

                this.cameraCallback = null;
                this.startedFive = false;
                break;
            // The system camera is not finished here; only its callback is dropped.
            case 6:
                this.cameraCallback = null;
                break;
            case 8:
                if (this.cameraStarted) {
                    this.host.finishActivity(8);
                }

                this.cameraCallback = null;
        }

    }

    public ClientMainActivity getHost() {
        return this.host;
    }

    /**
     * Returns the host's base context rather than the activity itself; this is null until the host
     * has attached one.
     */
    public Context getContext() {
        return this.host.getBaseContext();
    }

    /**
     * Takes the shorter of the display's width and height, then caps it at Dimens.maxItemWidth.
     * Example: a 1080 x 2340 display gives 1080, and with a cap of 600 the result is 600.
     */
    public int getSmallerDisplaySide() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.host.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int result = metrics.widthPixels;
        if (result > metrics.heightPixels) {
            result = metrics.heightPixels;
        }

        return Math.min(result, Dimens.maxItemWidth);
    }

    /**
     * Fills a new metrics object from the default display on each call; nothing is cached.
     */
    public DisplayMetrics getDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        this.host.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(this.host);
    }

    public Activity getActivity() {
        return this.host;
    }

    /**
     * Throws a checked Exception instead of returning null while screenManager has not been
     * assigned.
     */
    public Host getScreenManager() throws Exception {
        if (this.screenManager == null) {
            throw new Exception("ScreenManager not initialized");
        } else {
            return this.screenManager;
        }
    }

    /**
     * Returns the decor view's two sides ordered to match the display: on a display wider than
     * tall the longer view side comes first, otherwise it comes second. Example: a 2340 x 1080
     * display with a decor view still reporting 1080 x 2340 yields ScreenSize(2340, 1080).
     */
    public ScreenSize getDecorSize() {
        View v = this.host.getWindow().getDecorView();
        DisplayMetrics metrics = this.getDisplayMetrics();
        int displayWidth = metrics.widthPixels;
        int displayHeight = metrics.heightPixels;
        int viewWidth = v.getWidth();
        int viewHeight = v.getHeight();
        if (displayWidth > displayHeight) {
            return viewWidth > viewHeight ? new ScreenSize(v.getWidth(), v.getHeight())
                : new ScreenSize(v.getHeight(), v.getWidth());
        } else {
            return viewHeight > viewWidth ? new ScreenSize(v.getWidth(), v.getHeight())
                : new ScreenSize(v.getHeight(), v.getWidth());
        }
    }

    /**
     * Only the eight listed values are passed to setRequestedOrientation; any other value is
     * ignored without error.
     */
    public void setOrientation(int newOrientation) {
        if (newOrientation == 0 || newOrientation == 1 || newOrientation == 4
            || newOrientation == 14 || newOrientation == 6 || newOrientation == 7
            || newOrientation == 11 || newOrientation == 12) {
            this.host.setRequestedOrientation(newOrientation);
        }

    }

    /**
     * Stores the callback first. With alsoStartDefault it asks for the camera permission and, once
     * that is granted, uses the system capture intent; without it the built-in camera activity is
     * launched directly, and no permission is requested here.
     */
    public void startCamera(CameraCallback cameraCallback, boolean alsoStartDefault) {
        this.cameraCallback = cameraCallback;
        if (alsoStartDefault) {
            String[] permissions = new String[]{"android.permission.CAMERA"};
            PermissionCallback callback = new PermissionCallback() {
                @Override
                public void allPermissionsGranted() {
                    ClientProxy.this.startIntentCamera();
                }

                @Override
                public void permissionsDenied(String[] permissions) {
                    // A denied permission is reported as an AppException with code 292 and byte 3;
                    // nothing is launched and cameraCallback stays set.
                    ClientProxy.this.host.startup.reportException(new AppException((short) 292,
                        "Error on starting camera due to missing permission access!", null, (byte) 3));
                }

            };
            PermissionRequester.requestPermissions(permissions, this.host, null, callback);
        } else {
            this.launchCameraIntent();
        }

    }

    /**
     * Writes the image bytes to FullSizeImageTemp.jpg and passes the result of saveToFile as the
     * fullSizeImageStored extra, then starts the viewer with request code 1;
     * finishActivityForRequest(1) deletes the file again.
     */
    public void showFullSizeImage(byte[] image, BooleanListener callback) {
        this.fullSizeCallback = callback;
        Intent intent = new Intent(this.host, FullSizeImageActivity.class);
        ClientMainActivity appContext = this.host;
        int initialValue = FullSizeImageActivity.INITIAL_VALUE;
        intent.putExtra("fullSizeImageStored",
            StringUtils2.saveToFile(appContext, image, "FullSizeImageTemp.jpg"));
        this.host.startActivityForResult(intent, 1);
        this.fullSizeStarted = true;
    }

    /**
     * Picks the built-in camera activity by API level: Camera2Activity with request code 8 on
     * level 21 and above, CameraActivity with code 0 below that. finishActivityForRequest handles
     * both codes, and cameraStarted is set in either case.
     */
    public void launchCameraIntent() {
        Intent intent = new Intent("android.intent.action.VIEW");
        byte addCallback;
        if (Build.VERSION.SDK_INT >= 21) {
            intent.setClassName(this.host, Camera2Activity.class.getName());
            addCallback = 8;
        } else {
            intent.setClassName(this.host, CameraActivity.class.getName());
            addCallback = 0;
        }

        this.addExtras(intent);
        this.host.startActivityForResult(intent, addCallback);
        this.cameraStarted = true;
    }

    /**
     * Adds translated labels for the camera options; the on and off labels for flash and autofocus
     * share the feature-on and feature-off texts.
     */
    private void addExtras(Intent intent) {
        intent.putExtra("cameraOptionsFlashText", this.helper.getText("camera-options-flash"));
        intent.putExtra("cameraOptionsAutoFocusText",
            this.helper.getText("camera-options-autofocus"));
        intent.putExtra("cameraOptionsZoomText", this.helper.getText("camera-options-zoom"));
        intent.putExtra("cameraOptionsBrightnessText",
            this.helper.getText("camera-options-brightness"));
        intent.putExtra("cameraOptionsResolutionText",
            this.helper.getText("camera-options-resolution"));
        intent.putExtra("cameraOptionsFlashOffText", this.helper.getText("feature-off"));
        intent.putExtra("cameraOptionsFlashAutoText",
            this.helper.getText("camera-options-flash-mode-auto"));
        intent.putExtra("cameraOptionsFlashOnText", this.helper.getText("feature-on"));
        intent.putExtra("cameraOptionsFlashTorchText",
            this.helper.getText("camera-options-flash-mode-torch"));
        intent.putExtra("cameraOptionsFlashRedEyeText",
            this.helper.getText("camera-options-flash-mode-redeye"));
        intent.putExtra("cameraOptionsAutoFocusOnText", this.helper.getText("feature-on"));
        intent.putExtra("cameraOptionsAutoFocusOffText", this.helper.getText("feature-off"));
    }

    /**
     * Creates the output file first and keeps it in photoFile, then starts the system capture
     * intent with request code 6. Any exception along the way, including getInstance throwing
     * while instance is unset, falls back to launchCameraIntent. If no app can handle the capture
     * intent, nothing is started.
     */
    private void startIntentCamera() {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        File photoFile = null;

        try {
            photoFile = ImageNames.createImageFile(this.getContext());
            this.photoFile = photoFile;
            if (intent.resolveActivity(this.host.getPackageManager()) != null) {
                Uri photoURI = null;
                // From API level 24 a content URI from the FileProvider authority, the package
                // name plus .fileprovider, is used because file URIs can no longer be handed to
                // other apps.
                if (Build.VERSION.SDK_INT >= 24) {
                    photoURI = FileProvider.getUriForFile(getInstance().host,
                        this.getContext().getPackageName() + ".fileprovider", photoFile);
                } else {
                    photoURI = Uri.fromFile(photoFile);
                }

                if (photoURI != null) {
                    intent.putExtra("output", photoURI);
                    intent.addFlags(1);
                    this.host.startActivityForResult(intent, 6);
                    this.cameraStarted = true;
                } else {
                    this.launchCameraIntent();
                }
            }
        } catch (Exception e) {
            this.launchCameraIntent();
        }

    }

    /**
     * Relays Bluetooth discovery broadcasts to bluetoothListener, which is cast to
     * BluetoothScanner without a check; broadcasts are dropped while the listener is null.
     */
    public final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DeviceDiscoveryListener btRef;
            if (action.equals("android.bluetooth.device.action.FOUND")) {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(
                    "android.bluetooth.device.extra.DEVICE");
                btRef = ClientProxy.this.bluetoothListener;
                if (btRef != null) {
                    BluetoothScanner scanner = (BluetoothScanner) btRef;
                    if (device != null) {
                        String address = device.getAddress();
                        String name = device.getName();
                        // Devices without an address or a name are skipped. The key is the address
                        // with its colons removed, so AA:BB:CC:11:22:33 is stored under
                        // AABBCC112233.
                        if (address != null && name != null) {
                            address.replace(":", "");
                            device.getName();
                            scanner.deviceNames.put(address.replace(":", ""), device.getName());
                        }
                    }
                }
            } else if (action.equals("android.bluetooth.adapter.action.DISCOVERY_FINISHED")) {
                btRef = ClientProxy.this.bluetoothListener;
                if (btRef != null) {
                    ((BluetoothScanner) btRef).onDiscoveryFinished();
                }
            }

        }
    };
}
