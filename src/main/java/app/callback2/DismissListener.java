package app.callback2;

/**
 * TODO
 */
public interface DismissListener {
}
