/*
 * Runs parseConnect with the client's serviceUuid and requestId read at run time; any exception,
 * including a null serviceUuid, is logged with one fixed message.
 */
package app.ble;

import android.util.Log;

public class ParseConnectTask implements Runnable {
    public final BleClient owner;

    public ParseConnectTask(BleClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            BleClient.parseConnect(owner, owner.serviceUuid.toString(), owner.requestId);
        } catch (Exception e) {
            Log.e("BLE_TAG", "JSONObject parsing Exception");
        }
    }
}
