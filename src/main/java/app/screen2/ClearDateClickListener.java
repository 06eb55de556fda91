/*
 * Clears the host's selection on click: if the host has an item list and a non-empty selected
 * value, it sets the list position to -1 and calls findFocus on it.
 */
package app.screen2;

import android.view.View;

import app.util3.StringUtils2;

public class ClearDateClickListener implements View.OnClickListener {

    public final ClearableQuestionView host;

	public ClearDateClickListener(ClearableQuestionView host) {
        this.host = host;
	}

	@Override
	public void onClick(View v) {
        if (this.host.itemList != null && !StringUtils2.isEmpty(this.host.selectedValue)) {
            this.host.itemList.setSelectedPosition(-1);
            this.host.itemList.findFocus();
        }
    }

}
