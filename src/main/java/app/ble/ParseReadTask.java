/*
 * Runs parseRead with the address, UUIDs and request id the client holds at run time, so those
 * fields must be set before the task executes; failures are only logged.
 */
package app.ble;

import android.util.Log;

public class ParseReadTask implements Runnable {
    public final BleClient owner;

    public ParseReadTask(BleClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            BleClient.parseRead(owner, owner.deviceAddress, owner.serviceUuid.toString(), owner.characteristicUuid.toString(), owner.requestId);
        } catch (Exception e) {
            Log.e("BLE_TAG", "JSONObject parsing Exception");
        }
    }
}
