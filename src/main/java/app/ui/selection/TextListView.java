/*
 * Shows a list of plain text rows on top of SelectionListView. bindItem inflates one row per
 * ChoiceItem, styles its text, stores the item's id and tag on the row and adds it through
 * addItemView. The listener's onItemSelected receives that id and tag when a row is clicked or, in
 * touch mode, when it gains focus. With key navigation, focus only highlights the row until it is
 * clicked.
 */
package app.ui.selection;

import android.content.Context;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import app.style.Point2;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;

/**
 * ListView to show a list of Strings.<br>
 * The method bindItem is overridden to show only a label for every ChoiceItem.
 */
public class TextListView extends SelectionListView {

    public TextListView(Context context, int mode, Point2 listViewStyle, int gap, int padding,ItemListener listener) {
        super(context,listener);
        selectable = false;
        this.mode = mode;
        this.gap = gap;
        this.padding = padding;
        style = listViewStyle;
        selectedView = null;
        setContentDescription("TextListViewContainer");
    }

    /**
     * Replaces the listener used by both the click path and the focus path.
     */
    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    public void bindItem(ChoiceItem item) {
        final LinearLayout itemView = (LinearLayout) inflater.inflate(R.layout.listview_text_item, null);
        itemView.setMinimumHeight(Dimens.buttonSize);

        TextView textView = (TextView) itemView.findViewById(R.id.ListViewItemText);
        if (textView != null) {
            ViewStyles.applyTextStyleWithGravity(textView, item.style, item.gravityType, item.style.color);
            textView.setText(item.text);
        }

        itemView.setId(item.id);
        itemView.setTag(item.tag);
        itemView.setOnClickListener(this);
        itemView.setFocusable(true);
        itemView.setFocusableInTouchMode(true);
        // The focus listener is attached only after this request, so focusing a preselected row
        // reports nothing to the listener.
        if (item.selected) {
            itemView.setSelected(true);
            itemView.requestFocus();
        }

        itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // In touch mode focus arrives with the tap, so it counts as the selection and
                    // plays the click sound; otherwise the row is only highlighted.
                    if (v.isInTouchMode()) {
                        playSoundEffect(SoundEffectConstants.CLICK);
                        listener.onItemSelected(v.getId(), v.getTag());
                    } else {
                        itemView.setSelected(true);
                    }
                } else {
                    itemView.setSelected(false);
                }
            }
        });

        // The row is passed twice, once as the view to add and once in a second role that
        // addItemView defines.
        addItemView(itemView, itemView);
    }

	@Override
    public void onItemClick(View v) {
        playSoundEffect(SoundEffectConstants.CLICK);
        listener.onItemSelected(v.getId(), v.getTag());
    }

}
