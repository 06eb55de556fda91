/*
 * Lays out a wrapping row of colored label bubbles, one per choice with non-empty text, each built
 * by ColoredLabelView and placed in a GravityFlowLayout that is aligned the same way as this
 * container.
 */
package app.ui.form;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import app.choice.ChoiceList;
import app.style.Point2;
import app.style.StyleState;
import ui.flow.GravityFlowLayout;
import app.ui2.Dimens;
import app.ui3.FlowLayout;
import app.util3.StringUtils2;

public class LabelGroupView extends LinearLayout {


    public LabelGroupView(Context context) {
        super(context);
    }

    public void setupLabels(Context context, Point2 fontPoint, byte labelPosition, ChoiceList[] items, StyleState style) {
        setFocusable(true);
        setFocusableInTouchMode(false);

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setMinimumHeight(Dimens.buttonSize);

        GravityFlowLayout flowLayout = new GravityFlowLayout(context);
        // Position 1 aligns right, 2 centers, any other value aligns left; the flow layout and
        // this container get the same gravity.
        switch (labelPosition) {
            case 1:
                flowLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
            case 2:
                flowLayout.setGravity(Gravity.CENTER);
                setGravity(Gravity.CENTER);
                break;
            case 0:
            default:
                flowLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;
        }

        // items must be non-null and hold no null entries, since each item's text is read
        // directly; items with empty text are skipped.
        for (ChoiceList item : items) {
            if (!StringUtils2.isEmpty(item.text)) {
                ColoredLabelView bubbleView = new ColoredLabelView(context);
                // Each bubble is centered inside its own box; the minimum height that setup gives
                // it is reset to zero below so bubbles size to their text.
                bubbleView.setup(context, fontPoint, (byte) 2, item, style);

                FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                bubbleView.setLayoutParams(lp);
                bubbleView.setMinimumHeight(0);

                flowLayout.addView(bubbleView);
            }
        }
        // Each call appends one more flow layout without removing earlier children.
        addView(flowLayout);
    }
}
