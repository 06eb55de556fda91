package app.callback;

/**
 * TODO
 */
public interface CallbackListener {
}
