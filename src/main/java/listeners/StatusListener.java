package listeners;

/**
 * A screen that shows how a running sync goes.
 */
public interface StatusListener {
}
