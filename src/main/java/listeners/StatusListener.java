package listeners;

/**
 * TODO
 */
public interface StatusListener {
}
