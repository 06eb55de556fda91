package listener;

/**
 * Follows the state of the client (its screens and their changes).
 */
public interface StateListener {
}
