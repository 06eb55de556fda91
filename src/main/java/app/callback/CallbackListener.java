package app.callback;

/**
 * The splash screen settings, as the start-up migration updates them.
 */
public interface CallbackListener {
}
