/*
 * Pairs an int code with a display label. Both are final and can be read directly or through the
 * getters.
 */
package ui.settings;

/**
 * One choice of a platform option: the code that is stored and the label that is shown.
 */
public class Option {
    public final int code;
    public final String label;

    public Option(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return this.code;
    }

    public String getLabel() {
        return this.label;
    }
}
