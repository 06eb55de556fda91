package app.callback;

/**
 * TODO
 */
public interface CallbackContext {
}
