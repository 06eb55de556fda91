/*
 * Click listener that forwards every click to the host's refresh method, whichever view was
 * clicked.
 */
package app.screen2;

import android.view.View;

public class RefreshClickListener implements View.OnClickListener {

    public final ClearableQuestionView host;

    public RefreshClickListener(ClearableQuestionView view) {
        this.host = view;
    }

    @Override
    public void onClick(View v) {
        this.host.refresh();
    }
}
