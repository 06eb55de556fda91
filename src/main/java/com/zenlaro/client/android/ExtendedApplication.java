/*
 * Tracks whether any of the app's activities is currently resumed. The application registers
 * itself as the lifecycle listener for all of its activities in onCreate. Only the resume and
 * pause callbacks matter: they flip one shared public flag that other code can read, and the other
 * callbacks are left empty.
 */
package com.zenlaro.client.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The client's application: it knows whether one of its activities is in the foreground.
 */
public class ExtendedApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * True from an activity's onResume until its onPause; starts false until the first activity
     * resumes.
     */
    public boolean inForeground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here, before any activity exists, ensures the very first resume is already
        // observed.
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.inForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        this.inForeground = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
