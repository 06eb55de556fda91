/*
 * Shows action menu items as a scrolling list with its header removed. Separators become
 * SeparatorView rows, and other items become ListItemView rows tagged with their ActionMenuItem. A
 * click on a tagged row dismisses the dialog and then hands the item to the listener's
 * dispatchMessage. Key-up events go to the KeyHandler when one is given.
 */
package dialog;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.R;

import app.screen.AbstractScreen;
import app.style.StyleState;
import app.style.ValueProvider;
import form.ActionMenuItem;
import app.ui2.SeparatorView;
import app.ui3.ActionMenuItemListener;
import app.ui3.KeyHandler;
import dialog.ListItemView;

public class ItemListDialog extends ListDialogBase {

    public final ActionMenuItemListener itemClickListener;
    public final KeyHandler keyHandler;

    public ItemListDialog(ActionMenuItem[] items, KeyHandler keyHandler,
                          ActionMenuItemListener itemClickListener,
                          int highlightColor, StyleState style, boolean enabled, ValueProvider pp) {
        super(style, enabled, pp);

        this.keyHandler = keyHandler;
        this.itemClickListener = itemClickListener;

        ActionMenuItem currentItem;

        // initialize selectable items
        int[] stateColors = {android.R.color.transparent, highlightColor, highlightColor};
        for (int i = 0; i < items.length; i++) {
            currentItem = items[i];

            View itemView;
            if (currentItem.separator) {
                // Separators get no tag, so onClick finds no item for them and does nothing.
                itemView = new SeparatorView(this.getContext());
                itemView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                addItemView(itemView);
            }
            else {
                //Create list View
                itemView = new ListItemView(getContext(), stateColors, currentItem, 2);

                //Add item as tag to the view
                itemView.setTag(currentItem);
                addItemView(itemView);
            }
        }

        // The layout's header row is removed from its parent, so only the items remain visible.
        LinearLayout header = (LinearLayout) this.dialogView.findViewById(R.id.ListViewDialogHeader);
        ((ViewGroup) header.getParent()).removeView(header);
    }

    @Override
    public void onClick(View view) {
        // itemClickListener is cast to AbstractScreen here, so it must be one or a click on an
        // item throws ClassCastException.
        ActionMenuItem item = (ActionMenuItem) view.getTag();
        if (item != null) {
            view.requestFocusFromTouch();
            dismiss();
            ((AbstractScreen) this.itemClickListener).dispatchMessage(item);
        }
    }

    @Override
    public boolean onKeyUp(int key, KeyEvent event) {
        // A non-null keyHandler receives every key-up and its answer is final; super.onKeyUp runs
        // only when there is no handler.
        if (keyHandler != null) {
            return keyHandler.onKey(key, event);
        }
        else {
            return super.onKeyUp(key, event);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
