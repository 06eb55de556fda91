/*
 * Tests the launcher activity in two ways. A full start through ClientStart waits until the
 * startup has reached the main menu, and it must always be stopped. A bare activity object is used
 * only to ask getSupportedFeatureCodes which codes it reports with and without a camera. The print
 * helper walks the visible screen's views and writes every shown, non-empty text to standard
 * output.
 */
package com.zenlaro.client.android.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import app.menu.MainMenuCategory;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The client's start: the launcher activity, its startup thread and the first screen. */
@RunWith(RobolectricTestRunner.class)
public class ZenlaroClientMain43Test {

    @Test
    public void startReachesItsFirstScreen() throws Exception {
        // The StartupThread builds the session in the background, registers with the server and
        // syncs; the main menu is then posted to the main thread.
        ClientStart start = ClientStart.toMainMenu();
        try {
            ZenlaroClientMain43 activity = start.activity;
            // The screen manager's current page and the visible screen must be the very same
            // object, so identity is checked, not equality.
            assertSame(activity.screenManager.currentPage, activity.visibleScreen);
            assertTrue(activity.startup.runner.currentState instanceof MainMenuCategory);
            assertTrue(((MainMenuCategory) activity.startup.runner.currentState).hasAnyEntries());
            assertNotNull(activity.featureCodes);
            // What the screen shows, for the README's start command.
            print(activity.visibleScreen.getView());
        } finally {
            // stop runs in finally, so a failed assertion still stops what ClientStart started.
            start.stop();
        }
    }

    /**
     * Depth-first walk. A TextView that is shown and non-empty is printed and not descended into;
     * a ViewGroup has each child visited in order; any other view is skipped.
     */
    private static void print(android.view.View view) {
        if (view instanceof android.widget.TextView && view.isShown() && ((android.widget.TextView) view).length() > 0) {
            System.out.println("screen: " + ((android.widget.TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                print(((android.view.ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void reportsTheCameraFeaturesOnlyWithACamera() {
        // get() returns the activity without running its lifecycle, so only the feature-code
        // method is exercised.
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).get();
        PackageManager manager = RuntimeEnvironment.getApplication().getPackageManager();

        shadowOf(manager).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        // The camera feature is switched on the application's package manager before each call, so
        // the same activity yields two different lists.
        List<Byte> without = activity.getSupportedFeatureCodes(RuntimeEnvironment.getApplication());
        assertFalse(without.contains((byte) 10));
        assertFalse(without.contains((byte) 22));
        // Codes 0 and 38 are expected whether or not there is a camera.
        assertTrue(without.contains((byte) 0));
        assertTrue(without.contains((byte) 38));

        shadowOf(manager).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        List<Byte> with = activity.getSupportedFeatureCodes(RuntimeEnvironment.getApplication());
        assertTrue(with.contains((byte) 10));
        assertTrue(with.contains((byte) 25));
    }
}
