package app.callback;

/**
 * The splash screen settings, as the application context holds them.
 */
public interface CallbackHandler {
}
