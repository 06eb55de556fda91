package app.callback;

/**
 * The splash screen's image, colours and fit.
 */
public interface SplashScreenSettings {
}
