/*
 * Callbacks for a loaded page, given its index and uuid, and for tab selection.
 */
package app.ui3;

public interface TabListener {

    void onPageLoaded(int index, String uuid);

    void onTabSelected(int index);

}
