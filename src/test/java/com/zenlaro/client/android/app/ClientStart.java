/*
 * Boots ZenlaroClientMain43 end to end for tests. serve writes the server's sync address into the
 * app's external files and binds the event listener service; toMainMenu then starts the activity
 * and waits through the optional language screen. The returned instance drives syncs from the main
 * menu. serve must run before the activity is built, because the address reaches the client as a
 * file. Every wait goes through await, which runs the main looper and gives background threads
 * real time until a condition holds.
 */
package com.zenlaro.client.android.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import app.screen.MainMenuCategoryScreen;
import app.screen.OptionScreen;
import app.ui.selection.ItemListView;

import com.zenlaro.client.android.extevents.ExternalEventListenerService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.StandInServer;

/**
 * Starts the client as a user does: against the stand-in server (its address in
 * properties.properties), through the first run's language choice, to the main menu.
 */
public final class ClientStart {

    public final StandInServer server;
    public final ZenlaroClientMain43 activity;
    /** Whether the start asked for the language. */
    public final boolean languageAsked;

    private ClientStart(StandInServer server, ZenlaroClientMain43 activity, boolean languageAsked) {
        this.server = server;
        this.activity = activity;
        this.languageAsked = languageAsked;
    }

    /** Writes the server's address where the client reads it, before the activity starts. */
    public static StandInServer serve() throws Exception {
        StandInServer server = new StandInServer(0, Paths.get("stubs/server/standin/screens.txt"));
        // Marks external storage as mounted, so that getExternalFilesDir returns a directory
        // rather than null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        dir.mkdirs();
        // Written in key=value form as ISO 8859-1, the encoding java.util.Properties uses for byte
        // streams.
        Files.write(new File(dir, "properties.properties").toPath(),
                ("SyncURL=" + server.getSyncUrl() + "\n").getBytes(StandardCharsets.ISO_8859_1));
        // The app's external event listener, bound as Android binds it: by the client at its start
        // and by other apps through its action
        Application app = RuntimeEnvironment.getApplication();
        // One service instance answers both bindings, so the client and other apps reach the same
        // listener.
        ExternalEventListenerService events = Robolectric.buildService(ExternalEventListenerService.class).create().get();
        for (Intent intent : new Intent[] {new Intent(app, ExternalEventListenerService.class),
                new Intent("com.zenlaro.client.android.EXT_EVENT").setPackage(app.getPackageName())}) {
            // Tells the shadow application which component and binder to hand out when bindService
            // is called with an intent equal to this one.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, ExternalEventListenerService.class), events.onBind(intent));
        }
        return server;
    }

    public static ClientStart toMainMenu() throws Exception {
        return toMainMenu(serve());
    }

    /** Starts the client (again, as a user reopens it) on the server and waits for the main menu. */
    public static ClientStart toMainMenu(StandInServer server) throws Exception {
        // setup takes the activity through create, start and resume; the screens then appear as
        // await runs the looper.
        final ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        // The first run asks for the language: its options screen opens the list of languages.
        await(() -> activity.visibleScreen instanceof OptionScreen || activity.visibleScreen instanceof MainMenuCategoryScreen);
        // Read after the wait, so it reflects which of the two screens came up.
        boolean languageAsked = activity.visibleScreen instanceof OptionScreen;
        // Index 0 picks the first language listed; the second argument is passed as 0 as well.
        if (languageAsked) {
            ((OptionScreen) activity.visibleScreen).onItemSelected(0, 0);
        }
        await(() -> activity.visibleScreen instanceof MainMenuCategoryScreen
                && activity.startup.manager.syncManager.isIdle());
        // Reached only once the menu is shown and the sync manager is idle, so callers begin from
        // a quiet client.
        return new ClientStart(server, activity, languageAsked);
    }

    /** Syncs from the main menu as its sync entry does (event 200), and waits for the main menu after it. */
    public void syncFromMainMenu() throws Exception {
        await(() -> activity.visibleScreen instanceof MainMenuCategoryScreen);
        // Captured and compared by identity: the wait ends only on a different main-menu instance
        // with an idle sync manager, and it times out if the same instance stays.
        final Object menu = activity.visibleScreen;
        ((MainMenuCategoryScreen) menu).optionSelected(200);
        // the sync shows its status screen, then a new main menu
        await(() -> activity.visibleScreen != menu && activity.visibleScreen instanceof MainMenuCategoryScreen
                && activity.startup.manager.syncManager.isIdle());
    }

    /** Taps the entry of the synevel that the main menu shows, as a user opens it. */
    public static void tapEntry(Activity activity, int synevel) {
        // Collects every view under the window's decor view and clicks the first one whose tag
        // equals the synevel as an Integer; a tag that holds the same number as a String or Long
        // does not match.
        List<View> views = new ArrayList<>();
        ItemListView.collect(activity.getWindow().getDecorView(), views);
        for (View view : views) {
            // Hidden views, or views with the tag but no click listener, are skipped, so only an
            // entry a user could tap gets clicked.
            if (Integer.valueOf(synevel).equals(view.getTag()) && view.isShown() && view.hasOnClickListeners()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("the main menu shows no entry " + synevel);
    }

    /** Runs the main looper until the condition holds, for at most a minute. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The deadline is 60 seconds of wall-clock time; the condition is tested first, so one
        // that already holds returns at once.
        long end = System.currentTimeMillis() + 60000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass advances the looper clock by 100 ms, then sleeps 50 ms of real time so
            // that server and sync threads can progress; a minute allows at most about 1200
            // passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50L);
        }
    }

    public void stop() {
        // Stops only the server; the activity is left as it is.
        server.stop();
    }
}
