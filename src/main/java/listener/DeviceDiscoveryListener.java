package listener;

/**
 * Follows a Bluetooth discovery that the client runs.
 */
public interface DeviceDiscoveryListener {
}
