package app.result;

/**
 * The per-application services as the controller hands them on; AppContext is the one
 * implementation, and holders cast to it.
 */
public interface ResultSettings {
}
