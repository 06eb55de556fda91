/*
 * A single callback asking the field to take the focus and open its input.
 */
package app.ui3;

/**
 * An input field that can be asked to take the focus and open its input (keyboard, picker or
 * list), as a form does for the first field whose value is missing or wrong.
 */
public interface BoxEventListener {
    void focusInput();
}
