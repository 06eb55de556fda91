/*
 * Receives the view and its current search query.
 */
package ui.search;

import android.view.View;

public interface SearchBarListener {

    void onSearchChanged(View view, String str);
}
