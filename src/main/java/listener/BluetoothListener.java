package listener;

/**
 * TODO
 */
public interface BluetoothListener {
}
