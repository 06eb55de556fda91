/*
 * Forwards each notified characteristic value to the client through deliverData. The value is
 * tagged with the service, characteristic and properties captured when this listener was created,
 * so later changes to the client's fields do not affect it.
 */
package app.ble;

import android.util.Log;

import ble.BleException;
import ble.callback.NotifyListener;

public class NotifyCallback extends NotifyListener {
    public final String serviceUuid;
    public final String characteristicUuid;
    public final int properties;
    public final BleClient owner;

    public NotifyCallback(BleClient owner, String serviceUuid, String characteristicUuid, int properties) {
        super();
        this.owner = owner;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.properties = properties;
    }

    @Override
    public void onCharacteristicChanged(byte[] characteristicValue) {
        Log.i("BLE_TAG", "onCharacteristicChanged");
        BleClient.deliverData(owner,
                serviceUuid.toString(),
                characteristicUuid.toString(),
                characteristicValue, properties);
    }

    /**
     * A failed registration is only logged; unlike read and connect failures, nothing goes to
     * reportError.
     */
    @Override
    public void onNotifyFailure(BleException exception) {
        Log.i("BLE_TAG", "Failed to register notification");
    }

    @Override
    public void onNotifySuccess() {

    }
}
