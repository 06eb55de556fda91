/*
 * Checks the restart receiver's two outcomes. With no app task present it starts the main activity
 * in the background; with one task present it starts nothing. The first test goes through
 * broadcast delivery and the main looper. The second gives the shadow ActivityManager one app task
 * and calls onReceive directly.
 */
package com.zenlaro.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppTask;

/** The restart alarm's receiver, as the manifest registers it. */
@RunWith(RobolectricTestRunner.class)
public class RestartReceiverTest {

    @Test
    public void startsTheClientWhenItIsNotRunning() {
        Application app = RuntimeEnvironment.getApplication();
        // This explicit intent names the receiver class, and its delivery waits until the main
        // looper idles.
        app.sendBroadcast(new Intent(app, RestartReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("autosyncrefreshAlarmDEMO", started.getAction());
        assertEquals("com.zenlaro.client.android.app.ZenlaroClientMain43", started.getComponent().getClassName());
        // An activity started from a non-activity Context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag bit must be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(started.getBooleanExtra("background", false));
    }

    @Test
    public void leavesARunningClientAlone() {
        Application app = RuntimeEnvironment.getApplication();
        // A single recorded app task is enough for the test to expect the receiver to start
        // nothing.
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.id = 7;
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        ActivityManager manager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setAppTasks(Collections.singletonList(task));

        new RestartReceiver().onReceive(app, new Intent(app, RestartReceiver.class));

        // getNextStartedActivity returns null when no activity was started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
