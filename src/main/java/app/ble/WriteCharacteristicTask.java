/*
 * Writes the client's string value, encoded in the platform default charset, to one characteristic
 * over the stored GATT handle. It passes onWriteResult whether the write was started. The request
 * id comes from the client's event field and is saved in writeId.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.UUID;

public class WriteCharacteristicTask implements Runnable {
    public final BleClient owner;

    public WriteCharacteristicTask(BleClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            String deviceAddress = owner.deviceAddress;
            String serviceUuid = owner.serviceUuid.toString();
            String characteristicUuid = owner.characteristicUuid.toString();
            int currentRequestId = owner.event;
            String curWriteValue = owner.value;
            BleClient client = owner;
            client.writeId = currentRequestId;

            byte[] writeValue = curWriteValue.getBytes(Charset.defaultCharset());
            try {
                BluetoothGattCharacteristic characteristic =
                        client.gatt.getService(UUID.fromString(serviceUuid)).getCharacteristic(UUID.fromString(characteristicUuid));
                boolean isInitSuccess;

                // Type 1 is the platform's write-without-response mode.
                characteristic.setWriteType(1);
                characteristic.setValue(writeValue);

                isInitSuccess = client.gatt.writeCharacteristic(characteristic);
                client.onWriteResult(serviceUuid, characteristicUuid, isInitSuccess);

            } catch (Exception e) {
                // A missing service or characteristic, or a null handle, fails here and is sent to
                // reportError; null input fields fail earlier and are only logged.
                client.reportError(e);
            }
        } catch (Exception e) {
            Log.e("BLE_TAG", "JSONObject parsing Exception");
        }
    }
}
