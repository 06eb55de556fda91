package listener;

/**
 * A Bluetooth scanner, as the client hands found devices and the end of discovery to it.
 */
public interface BluetoothListener extends DeviceDiscoveryListener {
}
