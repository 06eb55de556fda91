package accessor;

/**
 * Index-free getters: two flags and one text value.
 */
public interface FlagReader { boolean getFirstFlag(); String getFlagText(); boolean getSecondFlag(); }
