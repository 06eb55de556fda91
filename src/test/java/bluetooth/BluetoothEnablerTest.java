/*
 * One test drives three connection attempts from the script that OK runs on screen 138, with the
 * default adapter shadowed as off. Helpers wait for the activities the client starts for a result,
 * answer the runtime permission request as a user would, and check the request to turn Bluetooth
 * on. Each answer goes back through receiveResult. Between attempts the test waits for
 * MainMenuCategoryScreen to be visible again, so each attempt has finished before the next OK tap.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.core.ConnectionManager;
import app.screen.MainMenuCategoryScreen;
import app.screen.SynevelLinearScreen;
import app.stream.StreamHandle;
import app.survey.SurveyItemListTest;

import com.zenlaro.client.android.app.ClientStart;
import com.zenlaro.client.android.ui.footer.FooterBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * A script's Bluetooth connection (synevel 138's exit script) with the adapter off: the client asks
 * the user for the permission and to turn Bluetooth on, and each request waits for the user's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothEnablerTest {

    private ClientStart start;

    @After
    public void stop() {
        start.stop();
    }

    /** Opens 138 and taps OK: its exit script connects. */
    private void tapOk() throws Exception {
        SurveyItemListTest.open(start, 138);
        ((FooterBar) ((SynevelLinearScreen) start.activity.screenManager.currentPage).controller).okButton.performClick();
    }

    /** Waits for the next activity that the client starts for a result. */
    private ShadowActivity.IntentForResult started() throws Exception {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // The polled value is kept by assigning inside the lambda; getNextStartedActivityForResult
        // takes the entry off the queue, so each call sees only requests not yet handled.
        ClientStart.await(() -> (request[0] = shadowOf(start.activity).getNextStartedActivityForResult()) != null);
        return request[0];
    }

    /** Waits for the system's request for Bluetooth's permission and answers it as the user does. */
    private void answerPermission(boolean allow) throws Exception {
        Intent request = started().intent;
        String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Exactly one permission, BLUETOOTH_CONNECT, must be asked; the answer lists the same
        // names in the same order as its results array.
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT}, asked);
        if (allow) {
            // Only a grant changes the shadow application's permissions, which later checks read;
            // a denial leaves them as they were.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        }
        // The result code is RESULT_OK even for a denial; the grant or denial travels in the
        // results array, one entry per asked name.
        shadowOf(start.activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** Waits for the request to turn Bluetooth on. */
    private Intent enableRequest() throws Exception {
        ShadowActivity.IntentForResult request = started();
        // Action and request code are checked together, so a different activity started for a
        // result fails here.
        assertTrue(BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction()) && request.requestCode == 2);
        return request.intent;
    }

    @Test
    public void aRequestAfterADeniedOrDeclinedOneWaitsForTheUsersAnswer() throws Exception {
        start = ClientStart.toMainMenu();
        ConnectionManager connections = (ConnectionManager) start.activity.config.dataStore;
        // The adapter is turned off before the first tap, so every attempt starts with Bluetooth
        // off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        // the user denies the permission: the first connection fails and its error is reported
        tapOk();
        answerPermission(false);
        ClientStart.await(() -> start.activity.visibleScreen instanceof MainMenuCategoryScreen);
        // The sync sends the client's error report to the server, whose log the next assert
        // searches.
        start.syncFromMainMenu();
        // The whole server log is the failure message, so a missing entry shows what was logged
        // instead.
        assertTrue(start.server.log.toString(), start.server.log.stream().anyMatch(
                entry -> entry.startsWith("error 382 Could not open a Bluetooth connection")));

        // the user grants it, then declines: the second connection fails
        tapOk();
        answerPermission(true);
        // Declining comes back as RESULT_CANCELED with no data intent.
        shadowOf(start.activity).receiveResult(enableRequest(), Activity.RESULT_CANCELED, null);
        ClientStart.await(() -> start.activity.visibleScreen instanceof MainMenuCategoryScreen);

        tapOk();
        // The permission was granted in the second round, so the third attempt goes straight to
        // the enable request without asking again.
        Intent third = enableRequest();
        // the user turns Bluetooth on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(start.activity).receiveResult(third, Activity.RESULT_OK, null);
        ClientStart.await(() -> start.activity.visibleScreen instanceof MainMenuCategoryScreen);
        // The connection opened by the script is expected in the first slot of connections.
        StreamHandle opened = connections.connections[0];
        assertTrue("the third connection is open",
                opened instanceof BluetoothConnection && ((BluetoothConnection) opened).socket.isConnected());
    }
}
