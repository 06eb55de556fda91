/*
 * Checks how the network receiver writes its state into the NETWORK_STATE_CHANGED preferences. One
 * test sends the connectivity broadcast through Android's delivery; the other removes every
 * network and then calls onReceive directly. Both read the same preferences file and keys that the
 * receiver writes, so renaming a key means changing both sides.
 */
package com.zenlaro.client.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Network changes, reported through the receiver that the manifest registers for them. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    @Test
    public void aConnectedNetworkIsRecordedAsANewState() {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage keeps the broadcast inside this app, so the receiver declared in the manifest
        // gets it. Delivery is only queued on the main looper, which is why the next line runs
        // idle.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences pref = app.getSharedPreferences("NETWORK_STATE_CHANGED", Context.MODE_PRIVATE);
        assertFalse(pref.getString("NETWORK_STATES_LIST", "").isEmpty());
        assertTrue(pref.getBoolean("NETWORK_STATE_CHANGED", false));
        // Zero is the default when the key is absent, so a positive value shows that a change time
        // was stored.
        assertTrue(pref.getLong("LAST_NETWORK_CHANGE_TIME", 0) > 0);
    }

    @Test
    public void noConnectedNetworkClearsTheRecordedState() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences pref = app.getSharedPreferences("NETWORK_STATE_CHANGED", Context.MODE_PRIVATE);
        // A non-empty list is seeded first, so an empty string afterwards proves the receiver
        // cleared it rather than never writing it. commit writes synchronously, so the value is in
        // place before onReceive runs.
        pref.edit().putString("NETWORK_STATES_LIST", "[1]").commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With every network removed, the receiver finds no connected network.
        shadowOf(connectivity).clearAllNetworks();

        new NetworkStateReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // The default of null tells a stored empty string apart from a missing key.
        assertEquals("", pref.getString("NETWORK_STATES_LIST", null));
        assertFalse(pref.getBoolean("NETWORK_STATE_CHANGED", false));
    }
}
