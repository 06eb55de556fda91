package app.callback;

/**
 * TODO
 */
public interface CallbackHandler {
}
