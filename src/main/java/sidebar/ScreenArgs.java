package sidebar;

/**
 * The host that screens and header bars hand side-navigation requests to; ScreenManager is the
 * one implementation.
 */
public interface ScreenArgs {
}
