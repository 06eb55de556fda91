package app.callback;

/**
 * TODO
 */
public interface SplashScreenSettings {
}
