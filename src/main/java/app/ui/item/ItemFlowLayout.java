/*
 * Places children left to right and wraps them into rows, positioning each row by the horizontal
 * gravity and the whole block by the vertical gravity. Every addView overload wraps the child in
 * its own LinearLayout with FlowLayout.LayoutParams, so measuring and layout can always cast
 * params to that type. onMeasure fits the children into rows to find its own size and sets small
 * padding on each container, adding top padding once the first row overflows. onLayout then
 * rebuilds the row, height and offset lists from the measured sizes and positions each container.
 */
package app.ui.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.spacer.SpacerView;
import app.ui2.Dimens;
import app.ui3.FlowLayout;
import app.ui3.HorizontalGroupLayout;

import java.util.ArrayList;
import java.util.List;

public class ItemFlowLayout extends ViewGroup {

    /**
     * Combined horizontal and vertical Gravity flags; setGravity fills in START or TOP when either
     * part is missing.
     */
    public int gravity;

    /**
     * rows, rowHeights and rowOffsets are parallel lists indexed by row, cleared and refilled on
     * every onLayout.
     */
    public final List<List<View>> rows;

    public final List<Integer> rowHeights;

    /**
     * Left edge of each row in pixels, left padding included.
     */
    public final List<Integer> rowOffsets;

    /**
     * True until onMeasure meets the first row overflow; while it is true, containers get no top
     * padding.
     */
    public boolean firstPass;

    public Context context;

    public ItemFlowLayout(Context context) {
        super(context, null, 0);
        this.context = context;
        gravity = Gravity.START | Gravity.TOP;
        rows = new ArrayList<List<View>>();
        rowHeights = new ArrayList<Integer>();
        rowOffsets = new ArrayList<Integer>();
        firstPass = true;
    }

    @Override
    public void addView(View child) {
        LinearLayout childContainer = new LinearLayout(context);
        // SpacerView and HorizontalGroupLayout get MATCH_PARENT width, so each fills a row by
        // itself; all other children wrap their content. The container is centered vertically in
        // its row.
        FlowLayout.LayoutParams flowParams = new FlowLayout.LayoutParams(child instanceof SpacerView || child instanceof HorizontalGroupLayout ? FlowLayout.LayoutParams.MATCH_PARENT : FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        flowParams.gravity = Gravity.CENTER_VERTICAL;
        childContainer.setLayoutParams(flowParams);
        childContainer.addView(child);

        // Index -1 appends the container at the end.
        super.addView(childContainer, -1, flowParams);
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Default params fill the parent in both directions.
        return new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(final ViewGroup.LayoutParams p) {
        return new FlowLayout.LayoutParams(p);
    }

    public int getGravity() {
        return gravity;
    }

    @Override
    public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

        firstPass = true;

        rows.clear();
        rowHeights.clear();
        rowOffsets.clear();

        // Rows break against the inner width. height is the full height, padding included, and is
        // used only for vertical gravity.
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight();

        // The total height of all the rows up to the current one.
        int cumulativeRowTop = 0;

        List<View> currentRowViews = new ArrayList<View>();
        int currentRowWidth = 0;
        int currentRowHeight = 0;
        // Masking with HORIZONTAL_GRAVITY_MASK drops the relative-direction bit, so START is
        // handled as LEFT and END as RIGHT whatever the layout direction.
        final int horizontalDirection = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Fraction of a row's leftover width placed before it: 0 for left, 0.5 for centered, 1 for
        // right.
        float horizontalPositioning;

        switch (horizontalDirection) {
            case Gravity.CENTER_HORIZONTAL:
                horizontalPositioning = 0.5f;
                break;
            case Gravity.RIGHT:
                horizontalPositioning = 1.0f;
                break;
            case Gravity.LEFT:
            default:
                horizontalPositioning = 0;
                break;
        }

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            final FlowLayout.LayoutParams flowParams = (FlowLayout.LayoutParams) child.getLayoutParams();
            final int childWidth = child.getMeasuredWidth() +
                    flowParams.leftMargin + flowParams.rightMargin;
            final int childHeight = child.getMeasuredHeight() +
                    flowParams.bottomMargin + flowParams.topMargin;
            // A child that does not fit closes the current row and starts the next one. If the
            // first visible child is wider than the row, an empty row of height 0 is closed first.
            if (currentRowWidth + childWidth > width) {

                // Save the height of the current row.
                rowHeights.add(currentRowHeight);
                cumulativeRowTop += currentRowHeight;

                // Save the current row's views.
                rows.add(currentRowViews);

                // Save how much we should right or center indent by.
                final int indentBy = (int) ((width - currentRowWidth) * horizontalPositioning);
                rowOffsets.add(indentBy + getPaddingLeft());

                // Create new row.
                currentRowViews = new ArrayList<View>();
                currentRowWidth = 0;
                currentRowHeight = 0;
            }

            currentRowWidth += childWidth;
            currentRowHeight = Math.max(currentRowHeight, childHeight);
            currentRowViews.add(child);
        }

        // Save the last row.
        rowHeights.add(currentRowHeight);
        cumulativeRowTop += currentRowHeight;
        // The last row is saved after the loop. With no visible children it is one empty row, so
        // every list holds at least one entry.
        rows.add(currentRowViews);
        final int indentBy = (int) ((width - currentRowWidth) * horizontalPositioning);
        rowOffsets.add(indentBy + getPaddingLeft());

        // Set the top line of the block.

        final int allRowsHeight = cumulativeRowTop + getPaddingTop();

        final int verticalDirection = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        final int vertPosition;
        switch (verticalDirection) {
            case Gravity.BOTTOM:
                // Example: height 500, rows totaling 200, top padding 10: BOTTOM gives 290 and
                // CENTER_VERTICAL gives 145. The value is negative when the rows are taller than
                // the view, which moves them up.
                vertPosition = (height - allRowsHeight);
                break;
            case Gravity.CENTER_VERTICAL:
                vertPosition = (height - allRowsHeight) / 2;
                break;
            case Gravity.TOP:
            default:
                vertPosition = 0;
                break;
        }

        // Lay out the views.

        final int numberOfRows = rows.size();
        // Rows start below the top padding, and vertPosition is added to each child's top.
        int currentRowTop = getPaddingTop();
        for (int i = 0; i < numberOfRows; i++) {
            final int rowHeight = rowHeights.get(i);
            final List<View> theRow = rows.get(i);
            int currentHorizontalPosition = rowOffsets.get(i);
            //Layout each row.

            final int rowSize = theRow.size();
            for (int r = 0; r < rowSize; r++) {
                final View view = theRow.get(r);
                if (view.getVisibility() == GONE) {
                    continue;
                }
                final FlowLayout.LayoutParams viewParams = (FlowLayout.LayoutParams)
                        view.getLayoutParams();
                // Only children whose height is MATCH_PARENT are measured again, at exactly the
                // row height minus their vertical margins.
                if (viewParams.height == FlowLayout.LayoutParams.MATCH_PARENT) {
                    int wSpec;
                    int hSpec;
                    if (viewParams.width == FlowLayout.LayoutParams.MATCH_PARENT) {
                        wSpec = MeasureSpec.makeMeasureSpec(currentRowWidth,
                                MeasureSpec.EXACTLY);
                    } else if (viewParams.width < 0) {
                        wSpec = MeasureSpec.makeMeasureSpec(currentRowWidth,
                                MeasureSpec.AT_MOST);
                    } else {
                        wSpec = MeasureSpec.makeMeasureSpec(viewParams.width,
                                MeasureSpec.EXACTLY);
                    }

                    hSpec = MeasureSpec.makeMeasureSpec(rowHeight - viewParams.topMargin -
                            viewParams.bottomMargin, MeasureSpec.EXACTLY);
                    view.measure(wSpec, hSpec);
                }
                final int viewWidth = view.getMeasuredWidth();
                final int viewHeight = view.getMeasuredHeight();

                final int verticalMargins = viewParams.topMargin + viewParams.bottomMargin;
                int viewPositionIndent = 0;
                // A child's own gravity places it inside its row. CENTER or CENTER_VERTICAL takes
                // half the free space; for example, row 60 and child 40 with no margins gives 10.
                // BOTTOM takes all of the free space. The switch compares the whole value, so
                // combined flags such as CENTER_VERTICAL | LEFT leave the child at the row top.
                if (Gravity.isVertical(viewParams.gravity)) {
                    switch (viewParams.gravity) {
                        case Gravity.CENTER:
                        case Gravity.CENTER_VERTICAL:
                            viewPositionIndent = (rowHeight - viewHeight - verticalMargins) / 2;
                            break;
                        case Gravity.BOTTOM:
                            viewPositionIndent = (rowHeight - viewHeight - verticalMargins);
                    }
                }


                final int l = currentHorizontalPosition + viewParams.leftMargin;
                final int t = currentRowTop + viewParams.topMargin + viewPositionIndent + vertPosition;
                final int ri = l + viewWidth;
                final int b = t + viewHeight;
                view.layout(l, t, ri, b);
                // The next child starts after this one's right margin.
                currentHorizontalPosition = ri + viewParams.rightMargin;
            }
            currentRowTop += rowHeight;
        }
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // super.onMeasure sets a provisional size; setMeasuredDimension at the end replaces it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each measure starts on the first row, so containers get only right padding until a row
        // overflows.
        firstPass = true;

        final int widthNoPadding = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() -
                getPaddingRight();
        final int heightNoPadding = MeasureSpec.getSize(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = 0;
        int height = getPaddingTop() + getPaddingBottom();

        int currentRowWidth = 0;

        int currentRowHeight = 0;

        final int childrenCount = getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            final View child = getChildAt(i);

            // Padding goes on the wrapping container. Right padding of marginTiny is always set,
            // and top padding of marginTiny is added once firstPass is false.
            if (firstPass) {
                child.setPadding(0, 0, Dimens.marginTiny, 0);
            } else {
                child.setPadding(0, Dimens.marginTiny, Dimens.marginTiny, 0);
            }
            final boolean lastViewInFlow = i == childrenCount - 1;

            if (child.getVisibility() == GONE) {
                // A hidden last child must still close the open row, so that row's width and
                // height are counted.
                if (lastViewInFlow) {
                    width = Math.max(width, currentRowWidth);
                    height += currentRowHeight;
                }
                continue;
            }

            final int previousRowWidth = currentRowWidth;
            // This measurement is replaced by the explicit child.measure call below.
            measureChildWithMargins(child, widthMeasureSpec, currentRowWidth,
                    heightMeasureSpec, height);

            final FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) child.getLayoutParams();
            //Specs.
            int wSpec;
            int hSpec;
            //Get views width.
            if (lp.width == FlowLayout.LayoutParams.MATCH_PARENT) {
                int marginLeftRight = lp.leftMargin + lp.rightMargin;
                int consumedWidth = widthNoPadding - marginLeftRight;
                wSpec = MeasureSpec.makeMeasureSpec(consumedWidth,
                        MeasureSpec.EXACTLY);
            } else if (lp.width < 0) {
                wSpec = MeasureSpec.makeMeasureSpec(widthNoPadding,
                        MeasureSpec.AT_MOST);
            } else {
                wSpec = MeasureSpec.makeMeasureSpec(lp.width,
                        MeasureSpec.EXACTLY);
            }
            //Get views height.
            if (lp.height >= 0) {
                hSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
            } else {
                if (heightMode == MeasureSpec.UNSPECIFIED) {
                    hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                } else {
                    hSpec = MeasureSpec.makeMeasureSpec(heightNoPadding, MeasureSpec.AT_MOST);
                }
            }
            child.measure(wSpec, hSpec);

            final int childWidth = child.getMeasuredWidth() +
                    lp.leftMargin + lp.rightMargin;

            currentRowWidth = previousRowWidth + childWidth;

            // The previous child ends its row, so its right padding is dropped.
            if (currentRowWidth > widthNoPadding && i > 0) {
                View previous = getChildAt(i - 1);
                previous.setPadding(previous.getPaddingLeft(), previous.getPaddingTop(), 0, previous.getPaddingBottom());
            }
            // On the first overflow, i-- followed by continue measures the same child again, now
            // with top padding, from the same row width. Example: inner width 300 and three
            // children 120 wide: the third child makes 360, is retried, overflows again and starts
            // a new row. That leaves width 240, adds the first row's height, and sets the new row
            // width to 120.
            if (currentRowWidth > widthNoPadding) {
                if (firstPass) {
                    firstPass = false;
                    i--;
                    currentRowWidth = previousRowWidth;
                    continue;
                }
                // Close the row: keep the widest row width, add the row height, and start the new
                // row with this child alone.
                width = Math.max(width, previousRowWidth);
                height += currentRowHeight;
                currentRowHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                currentRowWidth = childWidth;
            } else {
                currentRowHeight = Math.max(currentRowHeight, child.getMeasuredHeight() +
                        lp.topMargin + lp.bottomMargin);
            }

            // The last child closes the open row, whether or not it wrapped.
            if (lastViewInFlow) {
                width = Math.max(width, currentRowWidth);
                height += currentRowHeight;
            }
        }

        width += getPaddingLeft() + getPaddingRight();

        // With an exact spec the width is the full spec size, padding included.
        width = widthMode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(widthMeasureSpec) : width;
        // An exact height uses the full spec size, since heightNoPadding does not subtract any
        // padding.
        height = heightMode == MeasureSpec.EXACTLY ? heightNoPadding : height;

        setMeasuredDimension(width, height);
    }

    public void setGravity(int gravity) {
        // Only a changed value is applied. Missing horizontal or vertical parts default to START
        // and TOP, and then a new layout pass is requested.
        if (this.gravity != gravity) {
            if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) {
                // horizontal gravity not defined, let's use START by default
                gravity |= Gravity.START;
            }
            if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                // vertical gravity not defined, let's use TOP by default
                gravity |= Gravity.TOP;
            }
            this.gravity = gravity;
            requestLayout();
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Params parsed from XML are also FlowLayout.LayoutParams, which keeps the casts in
        // onMeasure and onLayout valid.
        return new FlowLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    public void addView(View child, int index) {
        LinearLayout childContainer = new LinearLayout(context);
        FlowLayout.LayoutParams flowParams;

        // Same width rule as addView(View). The params are set on the container, and
        // super.addView(View, int) uses the params already set on it.
        if (child instanceof SpacerView || child instanceof HorizontalGroupLayout) {

            flowParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.MATCH_PARENT, FlowLayout.LayoutParams.WRAP_CONTENT);

        } else {
            flowParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        }
        flowParams.gravity = Gravity.CENTER_VERTICAL;
        childContainer.setLayoutParams(flowParams);
        childContainer.addView(child);

        super.addView(childContainer, index);
    }

    @Override
    public void addView(View child, int width, int height) {
        LinearLayout childContainer = new LinearLayout(context);
        // Every child wraps its content here, whatever its type. super.addView(View, int, int)
        // puts the given width and height into new params from generateDefaultLayoutParams, and
        // those replace the params set on the container.
        FlowLayout.LayoutParams flowParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
        flowParams.gravity = Gravity.CENTER_VERTICAL;
        childContainer.setLayoutParams(flowParams);
        childContainer.addView(child);

        super.addView(childContainer, width, height);
    }
}
