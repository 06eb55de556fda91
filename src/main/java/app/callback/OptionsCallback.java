package app.callback;

/**
 * The platform's option table, as the application context holds it.
 */
public interface OptionsCallback extends OptionProvider {

    /**
     * Sets the option's value and applies its side effects.
     */
    void setOption(int id, Object value);

    /**
     * Applies an option value that the user changed.
     */
    void applyOption(int id, Object value) throws Exception;
}
