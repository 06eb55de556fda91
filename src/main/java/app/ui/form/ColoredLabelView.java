/*
 * Shows one choice's text as a rounded, colored bubble inside a horizontal container. setup must
 * run first: it sets the container's gravity from labelPosition, creates the single TextView and
 * then calls bindLabel, which can be called again later to bind another item to the same label.
 */
package app.ui.form;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.choice.ChoiceList;
import app.style.Point2;
import app.style.StyleState;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.util3.StringUtils2;

public class ColoredLabelView extends LinearLayout {

    public TextView label;

    public ColoredLabelView(Context context) {
        super(context);
    }

    public void setup(Context context, Point2 fontPoint, byte labelPosition, ChoiceList item, StyleState style) {
        setFocusable(true);
        setFocusableInTouchMode(false);

        Log.i("newUI", "labelAlign = " + labelPosition);
        // Label position 1 aligns right, 2 centers, and 0 or any other value aligns left, all
        // vertically centered.
        switch (labelPosition) {
            case 1:
                setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                setGravity(Gravity.CENTER);
                break;
            case 0:
            default:
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
        }

        label = new TextView(context);
        label.setEllipsize(TextUtils.TruncateAt.END);

        int medPadding = Dimens.paddingMedium;
        label.setPadding(medPadding, medPadding, medPadding, medPadding);


        // Keeps the row at least one button tall even when bindLabel adds no label.
        setMinimumHeight(Dimens.buttonSize);
        bindLabel(fontPoint, item);
    }

    public void bindLabel(Point2 fontPoint, ChoiceList item) {
        // Clearing first means a rebind never adds the label twice; with a null item or empty text
        // the container is left empty.
        removeAllViewsInLayout();

        if (item != null && !StringUtils2.isEmpty(item.text)) {
            ViewStyles.applyTextStyleWithGravity(label, fontPoint, (byte) 2, fontPoint.color);
            label.setText(item.text);

            int backgroundColor = item.backgroundColor;
            int radius = Dimens.iconSizeSmall;
            // Eight values give the x and y radius of each of the four corners, all equal to the
            // small icon size.
            float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
            ShapeDrawable sd = new ShapeDrawable(new RoundRectShape(radii, null, null));
            sd.getPaint().setColor(backgroundColor);
            label.setBackground(sd);
            // Set after the text style so the item's own text color replaces fontPoint.color.
            label.setTextColor(item.textColor);

            addView(label);
        }
    }

    public TextView getTextItemTextView() {
        return label;
    }
}
