package app.callback;

/**
 * The platform's options: their ids, types, titles and values.
 */
public interface OptionProvider {
}
