package app.callback;

/**
 * TODO
 */
public interface OptionProvider {
}
