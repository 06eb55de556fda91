/*
 * Arranges visible children left to right and wraps to a new line when the next child's width plus
 * margins would pass the width inside the horizontal padding. onMeasure gives every child the same
 * inner padding, measures it and adds up line heights to size the container. onLayout then splits
 * the children into lines again with the same wrap rule. It records each line's views, height and
 * start offset in the inherited lines, lineHeights and lineOffsets lists, and places the children
 * row by row. removeView searches those lists, so it only finds views grouped by the most recent
 * layout pass.
 */
package ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.ui2.Dimens;

public class FlowLayout extends app.ui3.FlowLayout {

    /**
     * Passes no attribute set and a zero default style to the superclass, then stores the child
     * padding that onMeasure applies to every child on each pass.
     */
    public FlowLayout(Context ctx) {
        super(ctx, null, 0);
        this.context = ctx;

        // verticalPadding becomes each child's top and bottom padding, and horizontalPadding its
        // left and right padding.
        this.verticalPadding = Dimens.dividerOffset;
        this.horizontalPadding = Dimens.dividerInset;
    }

    @Override
    public void onLayout(boolean changed, int l, int top, int r, int bottom) {
        // The three lists are rebuilt from scratch on every layout, so they always describe the
        // current pass; removeView reads them afterwards.
        lines.clear();
        lineHeights.clear();
        lineOffsets.clear();

        // width leaves out the horizontal padding because lines must fit between the paddings;
        // height is the full view height, which vertical gravity compares against.
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight();
        final int paddingStart = getPaddingTop();

        int childHeightForMeasure;
        int childWidthForMeasure;
        int spacingLeft = 0;

        List<View> viewsThisLine = new ArrayList<View>();

        // Slide all children into the proper line
        int thisLineHeight = 0;
        int thisLineWidth = 0;
        int lineWidth = 0;
        int lineHeight = paddingStart;

        float ratio = 0;
        // ratio is the share of a line's free space placed before its first child: RIGHT gives 1,
        // CENTER_HORIZONTAL gives 0.5, anything else 0. For example, width 300 with children
        // totalling 220 leaves 80 free, so centring starts that line at paddingLeft + 40.
        int gravityHorizontal = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        switch (gravityHorizontal) {
            case Gravity.RIGHT:
                ratio = 1;
                break;
            case Gravity.CENTER_HORIZONTAL:
                ratio = 0.5f;
                break;
        }

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            if (v.getVisibility() != View.GONE) {
                FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) v.getLayoutParams();

                childWidthForMeasure = v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                childHeightForMeasure = v.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;

                // line break needed
                if (thisLineWidth + childWidthForMeasure > width) {
                    // The line is closed before the overflowing child is added, so that child
                    // opens the next line. If the first child of a line is already wider than
                    // width, an empty line of height 0 is recorded first, which adds nothing to
                    // the total height.
                    lineWidth = width - thisLineWidth;
                    lineHeights.add(thisLineHeight);
                    lines.add(viewsThisLine);
                    lineOffsets.add(getPaddingLeft() + (int) (lineWidth * ratio));

                    // lineHeight starts at the top padding and collects each finished line's
                    // height, giving the bottom of the content for the vertical gravity step.
                    lineHeight += thisLineHeight;

                    viewsThisLine = new ArrayList<View>();
                    thisLineHeight = 0;
                    thisLineWidth = 0;
                }

                thisLineWidth += childWidthForMeasure;

                thisLineHeight = Math.max(thisLineHeight, childHeightForMeasure);

                viewsThisLine.add(v);
            }
        }

        // The line still open after the loop is always appended, so lines holds at least one entry
        // even when every child is GONE.
        lineHeights.add(thisLineHeight);
        lines.add(viewsThisLine);
        lineOffsets.add(getPaddingLeft() + (int) ((width - thisLineWidth) * ratio));
        lineHeight += thisLineHeight;

        spacingLeft = 0;
        // spacingLeft is a single vertical gravity offset added to every line. lineHeight here
        // includes the top padding but not the bottom padding: with height 500 and lineHeight 200,
        // CENTER_VERTICAL gives 150 and BOTTOM gives 300.
        int gravityVertical = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        switch (gravityVertical) {
            case Gravity.CENTER_VERTICAL:
                spacingLeft = (height - lineHeight) / 2;
                break;
            case Gravity.BOTTOM:
                spacingLeft = height - lineHeight;
                break;
        }

        int left;
        int lineNum = lines.size();
        int lineMarginTop = getPaddingTop();
        for (int i = 0; i < lineNum; i++) {
            // From here on, lineHeight is reused as the height of the current line only.
            lineHeight = lineHeights.get(i);

            viewsThisLine = lines.get(i);
            left = lineOffsets.get(i);
            count = viewsThisLine.size();

            for (int j = 0; j < count; j++) {
                View child = viewsThisLine.get(j);
                if (child.getVisibility() != View.GONE) {
                    FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();

                    if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                        int childWithMode, childWidth;
                        if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                            // Children that match the parent's height keep the width they were
                            // measured with, which their line was built from.
                            childWidth = child.getMeasuredWidth();
                            childWithMode = MeasureSpec.EXACTLY;
                        } else if (lp.width < 0) {
                            childWidth = child.getMeasuredWidth();
                            childWithMode = MeasureSpec.AT_MOST;
                        } else {
                            childWidth = lp.width;
                            childWithMode = MeasureSpec.EXACTLY;
                        }
                        childHeightForMeasure = lineHeight - lp.topMargin - lp.bottomMargin;
                        child.measure(MeasureSpec.makeMeasureSpec(childWidth, childWithMode),
                                MeasureSpec.makeMeasureSpec(childHeightForMeasure, MeasureSpec.EXACTLY));
                    }

                    int childWidth = child.getMeasuredWidth();
                    int childHeight = child.getMeasuredHeight();

                    if (Gravity.isVertical(lp.gravity)) {
                        switch (lp.gravity) {
                            case Gravity.CENTER_VERTICAL:
                            case Gravity.CENTER:
                                // computed, but not applied to the child position
                                int centerOffset = (lineHeight - childHeight - lp.topMargin - lp.bottomMargin) / 2;
                                break;
                        }
                    }

                    int lc = left + lp.leftMargin;
                    // Each child is aligned to the top of its line: the gravity offset, plus the
                    // running line top, plus its own top margin.
                    int tc = spacingLeft + lineMarginTop + lp.topMargin;
                    int rc = lc + childWidth;
                    int bc = tc + childHeight;
                    child.layout(lc, tc, rc, bc);

                    // The cursor moves by the child's full margin box, the same amount the
                    // line-building loop summed, so the offsets computed there stay consistent.
                    left += childWidth + lp.leftMargin + lp.rightMargin;
                }
            }

            // The next line begins below the tallest margin box of this line.
            lineMarginTop += (lineHeight);
        }
    }

    /**
     * @see android.view.View#measure(int, int)
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measurement is replaced by the setMeasuredDimension call at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int childWidth = 0, childHeight = 0;
        int selfWidth = 0, selfHeight = getPaddingTop() + getPaddingBottom();

        int lineWidth = 0, lineHeight = 0;
        int childWidthMode, childHeightMode;
        boolean end = false;

        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View view = getChildAt(i);
            // Padding is reset before each child is measured, so it is counted in the child's
            // measured size on every pass.
            view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
            // The last child closes the final line whether it is visible or GONE, so a trailing
            // GONE child does not drop the open line's size.
            end = i == count - 1;

            if (view.getVisibility() == View.GONE) {
                if (end) {
                    selfWidth = Math.max(selfWidth, lineWidth);
                    selfHeight += lineHeight;
                }
                continue;
            }
            // The explicit measure call below runs afterwards, and its result is the measured size
            // that the later steps read.
            measureChildWithMargins(view, widthMeasureSpec, lineWidth, heightMeasureSpec, selfHeight);

            LayoutParams lp = (LayoutParams) view.getLayoutParams();
            // The width spec is chosen this way: MATCH_PARENT gets the inner width minus margins
            // exactly; a wrap value, which is negative, gets at most the inner width; a fixed
            // width is exact.
            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                childWidth = width - (lp.leftMargin + lp.rightMargin);
                childWidthMode = MeasureSpec.EXACTLY;
            } else if (lp.width < 0) {
                childWidth = width;
                childWidthMode = MeasureSpec.AT_MOST;
            } else {
                childWidth = lp.width;
                childWidthMode = MeasureSpec.EXACTLY;
            }

            // A fixed height is exact; an UNSPECIFIED parent passes UNSPECIFIED on; otherwise the
            // child may take at most the parent's spec height.
            if (lp.height >= 0) {
                childHeight = lp.height;
                childHeightMode = MeasureSpec.EXACTLY;
            }
            else if (heightMode == MeasureSpec.UNSPECIFIED) {
                childHeight = 0;
                childHeightMode = MeasureSpec.UNSPECIFIED;
            }
            else {
                childHeight = height;
                childHeightMode = MeasureSpec.AT_MOST;
            }

            view.measure(MeasureSpec.makeMeasureSpec(childWidth, childWidthMode),
                    MeasureSpec.makeMeasureSpec(childHeight, childHeightMode));

            childWidth = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            // Lines are broken with the same rule as onLayout, so both passes agree. For example,
            // at width 300, margin boxes of 120, 120 and 100 give a first line of 240, then a new
            // line starting at 100.
            if (lineWidth + childWidth > width) { // line break needed
                selfWidth = Math.max(selfWidth, lineWidth);
                selfHeight += lineHeight;

                lineWidth = childWidth;
                lineHeight = view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            } else {
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, view.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
            }

            if (end) {
                selfWidth = Math.max(selfWidth, lineWidth);
                selfHeight += lineHeight;
            }
        }

        // Horizontal padding is added back here, while vertical padding was already in selfHeight
        // from the start. For height, any mode other than EXACTLY reports the content height
        // without clamping it to an AT_MOST limit.
        selfWidth = getPaddingLeft() + getPaddingRight() + selfWidth;
        // An EXACTLY width is returned as given. An AT_MOST width uses the content width, clamped
        // to the spec.
        setMeasuredDimension(resolveSize(selfWidth, widthMeasureSpec),
                heightMode == MeasureSpec.EXACTLY ? height : selfHeight);
    }

    /**
     * Looks through the lines from the last layout for a ViewGroup whose first child equals
     * fieldView, removes that whole wrapping group from this layout, and stops at the first match.
     * If nothing matches, or no layout has run yet, nothing is removed.
     */
    @Override
    public void removeView(View fieldView) {
        for (List<View> view : lines) {
            for (View parentView : view) {
                if ((parentView instanceof ViewGroup) && ((ViewGroup) parentView).getChildCount() > 0) {
                    View child = ((ViewGroup) parentView).getChildAt(0);
                    if (fieldView.equals(child)) {
                        super.removeView((ViewGroup) parentView);
                        return;
                    }
                }
            }
        }
    }
}
