package headerbar;

/**
 * What a header bar may report to the screen that shows it; the header keeps no such listener
 * yet, so it reports nothing.
 */
public interface TitleBarListener {
}
