package app.callback;

/**
 * The splash screen settings, as the stores that keep the splash image hold them.
 */
public interface Callback {
}
