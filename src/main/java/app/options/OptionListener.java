/*
 * Lets the options screen react to a confirmed option dialog, given the edited option.
 */
package app.options;

import app.render2.TypedValue2;

/**
 * Receives an option whose dialog was confirmed, with the new value stored in the option.
 */
public interface OptionListener {
    void runElementAction(TypedValue2 element);
}
