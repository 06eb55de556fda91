package app.callback;

/**
 * The platform's option table, as the application context holds it.
 */
public interface OptionsCallback extends OptionProvider {
}
