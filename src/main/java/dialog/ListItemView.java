/*
 * Builds one touchable row of a list dialog from an ActionMenuItem: an optional icon, then a
 * vertical column with the label above the description. All views are created in the constructor
 * and kept in final fields, so callers read the item, the mode and the views directly.
 */
package dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import form.ActionMenuItem;
import ui.valueview.ValueTextView;

/**
 * A row of a list dialog for one ActionMenuItem: its icon and label, with its description below,
 * on a background that takes stateColors (normal, pressed, focused) as it is touched.
 */
public class ListItemView extends LinearLayout {
    public final ActionMenuItem item;
    /**
     * Stored for callers; nothing in this view reads it.
     */
    public final int mode;
    public final ImageView iconView;
    public final TextView labelView;
    public final TextView descriptionView;

    public ListItemView(Context context, int[] stateColors, ActionMenuItem item, int mode) {
        super(context);
        this.item = item;
        this.mode = mode;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The row is never shorter than a button, even with a one-line label and no description.
        setMinimumHeight(Dimens.buttonSize);
        setPadding(Dimens.sectionGap, Dimens.smallGap, Dimens.sectionGap, Dimens.smallGap);
        // Shape 0 with stateColors in order normal, pressed, focused; focusable and clickable
        // below are needed for the pressed and focused states to show.
        setBackground(StyleDrawables.createDefaultShapeStates((byte) 0, stateColors));
        setFocusable(true);
        setClickable(true);

        iconView = new ImageView(context);
        // The icon view always exists but joins the row only for a Bitmap image; any other image
        // leaves it out of the layout.
        if (item.image instanceof Bitmap) {
            iconView.setImageBitmap((Bitmap) item.image);
            LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            iconParams.rightMargin = Dimens.smallGap;
            addView(iconView, iconParams);
        }

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        labelView = new ValueTextView(context);
        labelView.setText(item.label);
        // Long labels stop at two lines and end in an ellipsis, which keeps rows at a similar
        // height.
        labelView.setMaxLines(2);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(labelView);
        descriptionView = new ValueTextView(context);
        descriptionView.setText(item.description);
        // A null or empty description is GONE, so it takes no space and the label sits alone,
        // centred vertically.
        descriptionView.setVisibility(TextUtils.isEmpty(item.description) ? GONE : VISIBLE);
        texts.addView(descriptionView);
        // The item's style sets only the label's font, gravity and colour; the description keeps
        // the default text style.
        if (item.style != null) {
            ViewStyles.applyTextStyleWithGravity(labelView, item.style, (byte) 0, item.style.color);
        }
        // Zero width with weight 1 makes the text column fill whatever width the icon leaves.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }
}
