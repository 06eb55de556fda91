package bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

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
 * the user to turn Bluetooth on, and each request waits for the user's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothEnablerTest {

    private ClientStart start;

    @After
    public void stop() {
        start.stop();
    }

    /** Opens 138, taps OK (its exit script connects) and waits for the request to turn Bluetooth on. */
    private Intent connect() throws Exception {
        SurveyItemListTest.open(start, 138);
        ((FooterBar) ((SynevelLinearScreen) start.activity.screenManager.currentPage).controller).okButton.performClick();
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        ClientStart.await(() -> (request[0] = shadowOf(start.activity).getNextStartedActivityForResult()) != null);
        assertTrue(BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request[0].intent.getAction()) && request[0].requestCode == 2);
        return request[0].intent;
    }

    @Test
    public void aRequestAfterADeclinedOneWaitsForTheUsersAnswer() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        start = ClientStart.toMainMenu();
        ConnectionManager connections = (ConnectionManager) start.activity.config.dataStore;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        // the user declines: the first connection fails
        shadowOf(start.activity).receiveResult(connect(), Activity.RESULT_CANCELED, null);
        ClientStart.await(() -> start.activity.visibleScreen instanceof MainMenuCategoryScreen);

        Intent second = connect();
        // the user turns Bluetooth on
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(start.activity).receiveResult(second, Activity.RESULT_OK, null);
        ClientStart.await(() -> start.activity.visibleScreen instanceof MainMenuCategoryScreen);
        StreamHandle opened = connections.connections[0];
        assertTrue("the second connection is open",
                opened instanceof BluetoothConnection && ((BluetoothConnection) opened).socket.isConnected());
    }
}
