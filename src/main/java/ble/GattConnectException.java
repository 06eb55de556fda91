/*
 * Connection error with code 101, the same code as GattStatusException, that also keeps the
 * BluetoothGatt and the status; toString puts both before the base text.
 */
package ble;

import android.bluetooth.BluetoothGatt;

public class GattConnectException extends BleException {

    public int gattStatus;

    public BluetoothGatt bluetoothGatt = null;

    public GattConnectException(BluetoothGatt gatt, int status) {
        super(100 + 1, "Gatt Exception Occurred! ");
        bluetoothGatt = gatt;
        gattStatus = status;
    }

    @Override
    public String toString() {
        return "ConnectException{" +
                "gattStatus=" + gattStatus +
                ", bluetoothGatt=" + bluetoothGatt +
                '}' + " " + super.toString();
    }
}
