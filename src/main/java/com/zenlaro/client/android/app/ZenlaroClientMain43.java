package com.zenlaro.client.android.app;

import androidx.appcompat.app.AppCompatActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.client.ClientMainActivity;
import app.client.ClientProxy;
import app.core.ExtendedAppContext;
import app.core.SplashScreenConfig;
import app.dispatch.AppConfig;
import app.questions.QuestionViewObserver;
import app.questions.ScreenViewFactory;
import app.util2.ValueUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;

/**
 * Main client activity that also serves as the Cordova host interface for plugins. A plugin that
 * starts an activity for a result, or registers itself as the result callback, becomes
 * activePlugin, and onActivityResult forwards each result to it before the base class handles it.
 * Plugin permission requests do nothing and hasPermission always reports false.
 * getSupportedFeatureCodes builds the byte codes the client reports, adding some only when the
 * device has a camera, the maps shared library or Google Play services.
 */
public class ZenlaroClientMain43 extends ClientMainActivity implements CordovaInterface {

    public CordovaPlugin activePlugin;
    /**
     * Cached pool handed to plugins through getThreadPool; it creates threads on demand and reuses
     * idle ones.
     */
    public final ExecutorService threadPool = Executors.newCachedThreadPool();

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // activePlugin is not cleared after forwarding, so the same plugin keeps receiving later
        // results until another one replaces it.
        CordovaPlugin callback = this.activePlugin;
        if (callback != null) {
            callback.onActivityResult(requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Plugin messages are only logged; returning null leaves them unanswered.
        LOG.d(String.valueOf("b"), String.valueOf("onMessage(" + id + "," + data + ")"));
        return null;
    }

    @Override
    public QuestionViewObserver createQuestionViewObserver() {
        return new ScreenViewFactory();
    }

    @Override
    public app.core.AppContext createAppContext(SplashScreenConfig splashScreenConfig, AppConfig config) {
        return new ExtendedAppContext(splashScreenConfig, config);
    }

    /**
     * Both permission requests are ignored, so a plugin asking for permissions gets no callback
     * from this activity.
     */
    @Override
    public void requestPermission(CordovaPlugin plugin, int requestCode, String permission) {
    }

    @Override
    public void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions) {
    }

    @Override
    public boolean hasPermission(String permission) {
        return false;
    }


    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activePlugin = plugin;
    }

    @Override
    public void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode) {
        // Storing the plugin before starting the activity makes sure the result reaches it in
        // onActivityResult.
        this.activePlugin = command;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public List<Byte> getSupportedFeatureCodes(final Context context) {
        // Most codes are added unconditionally; the list keeps insertion order, not numeric order.
        final PackageManager manager = context.getPackageManager();
        final List<Byte> supportedFeatures = new ArrayList<Byte>();

        supportedFeatures.add((byte) 0);
        supportedFeatures.add((byte) 1);
        supportedFeatures.add((byte) 2);
        supportedFeatures.add((byte) 3);
        supportedFeatures.add((byte) 4);

        supportedFeatures.add((byte) 5);
        supportedFeatures.add((byte) 6);

        supportedFeatures.add((byte) 7);
        supportedFeatures.add((byte) 8);
        supportedFeatures.add((byte) 9);

        supportedFeatures.add((byte) 36);
        supportedFeatures.add((byte) 16);
        supportedFeatures.add((byte) 37);

        // Five further codes are reported only when the device declares a camera.
        if (manager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            supportedFeatures.add((byte) 10);
            supportedFeatures.add((byte) 22);
            supportedFeatures.add((byte) 23);
            supportedFeatures.add((byte) 24);
            supportedFeatures.add((byte) 25);
        }
        supportedFeatures.add((byte) 11);
        supportedFeatures.add((byte) 13);

        supportedFeatures.add((byte) 14);
        // Code 15 is added here when the maps shared library is present and again below when
        // Google Play services are available, so with both it appears twice.
        if (ClientProxy.hasSharedLibrary(this, "com.google.android.maps")) {
            supportedFeatures.add((byte) 15);

        }
        supportedFeatures.add((byte) 20);
        supportedFeatures.add((byte) 21);

        supportedFeatures.add((byte) 12);
        supportedFeatures.add((byte) 30);
        supportedFeatures.add((byte) 31);
        supportedFeatures.add((byte) 33);

        supportedFeatures.add((byte) 17);
        supportedFeatures.add((byte) 18);
        supportedFeatures.add((byte) 45);
        supportedFeatures.add((byte) 46);
        supportedFeatures.add((byte) 38);

        supportedFeatures.add((byte) 19);
        supportedFeatures.add((byte) 32);
        supportedFeatures.add((byte) 34);

        if (ValueUtils.isGooglePlayAvailable(context))
            supportedFeatures.add((byte) 15);

        return supportedFeatures;
    }

    @Override
    public void setSoftInputMode(int mode) {
        // Forwarded to this activity's window, letting plugins change how the keyboard resizes or
        // pans the layout.
        getWindow().setSoftInputMode(mode);
    }

    @Override
    public AppCompatActivity getActivity() {
        return this;
    }

}
