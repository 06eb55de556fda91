package app.callback2;

/**
 * Is told when the date picker dialog closes.
 */
public interface DismissListener {
}
