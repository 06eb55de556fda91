/*
 * Holds the default BluetoothAdapter, looked up when Holder first loads. getDefaultAdapter returns
 * null on hardware without Bluetooth.
 */
package bt;

import android.bluetooth.BluetoothAdapter;

/**
 * The device's Bluetooth adapter, looked up once.
 */
public class BluetoothHolder {

    /**
     * The instance is created when Holder is first used.
     */
    public static class Holder {
        public static final BluetoothHolder instance = new BluetoothHolder();
    }

    public final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
}
