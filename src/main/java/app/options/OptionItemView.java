/*
 * Draws one options row. An inner vertical content layout holds the title and value views, which
 * the caller creates and assigns to the public fields; bind then fills them from an option and its
 * form. Margins are set on the row's own layout params, and padding on the inner content.
 */
package app.options;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.render2.TypedValue2;
import app.style.EdgeInsets;
import app.style.Point2;
import app.table.Block;
import app.ui.selection.SelectionItemView;
import app.ui.util.ViewStyles;

/**
 * One row of an options screen: the option's title and its value (a check box for on/off
 * options), then a divider line.
 */
public class OptionItemView extends LinearLayout {
    public final LinearLayout content;
    public TextView title;
    public View valueView;
    public View divider;

    public OptionItemView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setClickable(true);
        setFocusable(true);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // title, valueView and divider are not made here. title must be assigned before bind is
        // called, or bind fails on the null title.
        this.content = new LinearLayout(context);
        this.content.setOrientation(VERTICAL);
        addView(this.content, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Shows the option's label and current value in the given text style. */
    public void bind(TypedValue2 item, Block form, Point2 textStyle, int index) {
        // A null style keeps whatever text style the title already has.
        if (textStyle != null) {
            ViewStyles.applyTextStyle(this.title, textStyle);
        }
        // The label comes from the form by index, not from the item.
        this.title.setText(form.getItemLabel(index));
        // The check box is updated only for a CheckItem; any other item leaves a SelectionItemView
        // value view untouched.
        if (this.valueView instanceof SelectionItemView && item instanceof ui.settings.CheckItem) {
            ((SelectionItemView) this.valueView).setSelected(((ui.settings.CheckItem) item).checked);
        } else if (this.valueView instanceof TextView) {
            TextView value = (TextView) this.valueView;
            if (textStyle != null) {
                ViewStyles.applyTextStyle(value, textStyle);
            }
            // A null item clears the value text.
            value.setText(item == null ? "" : item.getText());
        }
    }

    public void setMargin(EdgeInsets margins) {
        // Margins apply only while the layout params are MarginLayoutParams, as the
        // LinearLayout.LayoutParams set in the constructor are. Null margins change nothing.
        if (margins != null && getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();
            // Each side is a spacing type, turned into a size by ViewStyles.getSpacingForType.
            params.leftMargin = ViewStyles.getSpacingForType(margins.left);
            params.topMargin = ViewStyles.getSpacingForType(margins.top);
            params.rightMargin = ViewStyles.getSpacingForType(margins.right);
            params.bottomMargin = ViewStyles.getSpacingForType(margins.bottom);
            // Setting the params again makes the row lay itself out with the new margins.
            setLayoutParams(params);
        }
    }

    public void setPadding(EdgeInsets padding) {
        if (padding != null) {
            // The padding goes on the inner content, not on the row itself.
            ViewStyles.applyPadding(this.content, padding);
        }
    }
}
