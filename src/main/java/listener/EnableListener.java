package listener;

/**
 * TODO
 */
public interface EnableListener {
}
