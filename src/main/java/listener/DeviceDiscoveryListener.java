package listener;

/**
 * TODO
 */
public interface DeviceDiscoveryListener {
}
