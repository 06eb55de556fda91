/*
 * Forwards a click on any option row to its screen, passing the clicked view's id as the item
 * index and no value.
 */
package app.screen;

import android.view.View;

public class OptionClickListener implements View.OnClickListener {

    public final OptionScreen screen;

    public OptionClickListener(OptionScreen screen){
        this.screen = screen;
    }

    @Override
    public void onClick(View v) {
        screen.onItemSelected(v.getId(), null);
    }
}
