package com.zenlaro.client.android.ui.header;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import icons.DensityUtils;

import app.ui.util.ViewStyles;

/**
 * HeaderBarTextView ensures that the text in the HeaderBarTextView will never span over it
 * by computing the needed padding according to the displayed icons beside the centered text
 */
public class HeaderBarTextView extends TextView {

    /**
     * Value 2 means centered text; see updatePadding.
     */
    public byte alignment;

    public int leftCount = 0;
    public int rightCount = 0;

    public HeaderBarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Long titles wrap to at most two lines and are then cut with an ellipsis at the end.
        setMaxLines(2);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Padding for one side: with no icons just one spacing unit; otherwise two spacing units plus
     * one icon width per icon. E.g. spacing 8 and icon 48 px with 2 icons gives 2*(2*8) + 2*48 =
     * 128.
     */
    public final int computeSidePadding(int count) {
        if (count == 0)
            return ViewStyles.getSpacingForType((byte) 2);

        int padding = 2 * (count * ViewStyles.getSpacingForType((byte) 2));
        padding += count * DensityUtils.SCALE_48.scale(getContext().getResources().getDisplayMetrics().density);
        return padding;
    }

    public void updatePadding() {
        int leftPadding, rightPadding;

        // alignment 2 pads both sides equally so the text stays centered
        if (alignment == 2) {
            // Using the larger count for both sides keeps the text centered even when one side has
            // fewer icons.
            int max = Math.max(leftCount, rightCount);
            leftPadding = computeSidePadding(max);
            rightPadding = leftPadding;
        } else {
            leftPadding = computeSidePadding(leftCount);
            rightPadding = computeSidePadding(rightCount);
        }
        setPadding(leftPadding, getPaddingTop(), rightPadding, getPaddingBottom());
    }

    public void setAlignment(byte alignment) {
        this.alignment = alignment;
    }
}
