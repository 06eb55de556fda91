package app.callback;

/**
 * TODO
 */
public interface Callback {
}
