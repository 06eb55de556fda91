/*
 * Single no-argument callback, refresh2, with no result.
 */
package app.ui3;

public interface Refreshable {

    void refresh2();

}
