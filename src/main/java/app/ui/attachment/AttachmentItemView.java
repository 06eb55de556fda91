/*
 * A ListTileView reduced to an icon and one line of text: the sub-text and separator are hidden,
 * and label refers to the tile's itemText view. caption is a public field set by the caller.
 */
package app.ui.attachment;

import android.content.Context;
import android.widget.TextView;

import app.listtile.ListTileView;

/**
 * One item of a link item menu: a tile with an icon and a label, which keeps the caption it was
 * bound with.
 */
public class AttachmentItemView extends ListTileView {

    public final TextView label;
    public String caption;

    public AttachmentItemView(Context context) {
        super(context);
        label = itemText;
        subText.setVisibility(GONE);
        separator.setVisibility(GONE);
    }
}
