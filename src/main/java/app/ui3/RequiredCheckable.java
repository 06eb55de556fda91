/*
 * Lets a form input report an unmet required entry.
 */
package app.ui3;

public interface RequiredCheckable {

    boolean isMissingRequired();
}
