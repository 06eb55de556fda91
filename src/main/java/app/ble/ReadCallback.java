/*
 * Reports the outcome of one characteristic read: failures go to the client's reportError, and
 * data goes to deliverData with the UUIDs fixed when the listener was created.
 */
package app.ble;

import ble.BleException;
import ble.callback.ReadListener;

public class ReadCallback extends ReadListener {
    public final BleClient owner;
    public final String serviceUuid;
    public final String characteristicUuid;

    public ReadCallback(BleClient owner, String serviceUuid, String characteristicUuid) {
        super();
        this.owner = owner;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    @Override
    public void onReadFailure(BleException exception) {
        owner.reportError(new Exception(exception.description));
    }

    @Override
    public void onReadSuccess(byte[] data) {
        // Properties are read from the client at delivery time, not captured at construction as in
        // NotifyCallback.
        BleClient.deliverData(owner,
                serviceUuid.toString(),
                characteristicUuid.toString(),
                data, owner.properties);
    }
}
