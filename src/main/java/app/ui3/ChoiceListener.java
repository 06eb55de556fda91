/*
 * Callback that hands a chosen view and its key upward.
 */
package app.ui3;

import android.view.View;

public interface ChoiceListener {

    void onChoiceSelected(View view, Object key);
}
