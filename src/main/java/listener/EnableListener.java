package listener;

/**
 * A pending request to switch Bluetooth on.
 */
public interface EnableListener {
}
