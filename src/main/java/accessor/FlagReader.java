package accessor;

/**
 * Index-free getters: two flags and one text value.
 */
public interface FlagReader { boolean getFirstFlag(); String getFlagText(); boolean getSecondFlag();

    /** Whether the search bar of a scrolling question shows (a screen's own isEnabled()). */
    boolean isEnabled();
}
