package listener;

/**
 * TODO
 */
public interface StateListener {
}
