/*
 * Lays out children in rows that wrap when the next child would pass the content width, then
 * shifts each row sideways and the whole block up or down by the container gravity. The addView
 * overloads put each given view inside a LinearLayout wrapper that is centred vertically within
 * its row. onMeasure sets spacing padding on the children, measures them and sums row widths and
 * heights into the container's size. onLayout then regroups the measured children into rows, fills
 * the shared row lists with heights and start offsets, and places each child. The inLayoutPass
 * flag links the two methods: onLayout sets it, and onMeasure reads it to choose the children's
 * padding and clears it at its first row overflow.
 */
package ui.flow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.spacer.SpacerView;
import app.ui2.Dimens;
import app.ui3.HorizontalGroupLayout;

public class GravityFlowLayout extends ViewGroup {
    /**
     * Parallel lists rebuilt at the start of every onLayout: entry i of each holds row i's
     * children, its tallest child plus margins, and the x at which its first child starts.
     */
    public final List<List<View>> rows;
    public final List<Integer> rowHeights;
    public final List<Integer> rowOffsets;
    public Context context;
    public int gravity;
    public int verticalSpacing;
    public int horizontalSpacing;
    /**
     * Set true by onLayout; while it is true, onMeasure gives children a top padding of
     * verticalSpacing, and onMeasure clears it when a row first overflows.
     */
    public boolean inLayoutPass;

    public GravityFlowLayout(Context context) {
        super(context, null, 0);
        gravity = Gravity.START | Gravity.TOP;
        rows = new ArrayList<>();
        rowHeights = new ArrayList<>();
        rowOffsets = new ArrayList<>();
        verticalSpacing = 0;
        horizontalSpacing = 0;
        inLayoutPass = false;
        // Both spacings end as Dimens.marginTiny, replacing the zeros set above; onMeasure applies
        // them as child padding, not as gaps between views.
        horizontalSpacing = Dimens.marginTiny;
        verticalSpacing = Dimens.marginTiny;
        this.context = context;
    }

    @Override
    public void addView(View child) {
        // Each child gets a wrapper centred vertically in its row (full-row for spacers and
        // groups), so the layout only ever measures and places wrappers, never the caller's view directly.
        LinearLayout newLayout = new LinearLayout(context);
        // -1 is MATCH_PARENT and -2 WRAP_CONTENT; a MATCH_PARENT wrapper is measured to the full
        // content width, so any neighbour of non-zero width wraps onto another row.
        LayoutParams newParams = new GravityFlowLayout.LayoutParams(
                (child instanceof SpacerView || child instanceof HorizontalGroupLayout) ? -1 : -2, -2);
        newParams.gravity = Gravity.CENTER_VERTICAL;
        newLayout.setLayoutParams(newParams);
        newLayout.addView(child);

        // Index -1 appends the wrapper after the existing children.
        super.addView(newLayout, -1, newParams);
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children without params of this type get MATCH_PARENT both ways, which onMeasure turns
        // into the full content width.
        return new GravityFlowLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Converted params carry over the source's width and height; gravity starts at -1.
        return new GravityFlowLayout.LayoutParams(p);
    }

    public int getGravity() {
        return gravity;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        inLayoutPass = true;
        rows.clear();
        rowHeights.clear();
        rowOffsets.clear();
        // Content width is used both for wrapping and for horizontal alignment, while height is
        // the full view height.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight();
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        int y = getPaddingTop();
        int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        // Fraction of a row's spare width placed before it: Gravity.END masks to RIGHT and gives
        // 1, START masks to LEFT and falls to 0. Example: content width 200, row width 120,
        // centred gives an offset of paddingLeft + 40.
        float gravityX;
        switch (horizontalGravity) {
            case Gravity.CENTER_HORIZONTAL: {
                gravityX = 0.5f;
                break;
            }
            case Gravity.RIGHT: {
                gravityX = 1;
                break;
            }
            default: {
                gravityX = 0;
                break;
            }
        }

        List<View> row = new ArrayList<>();
        int rowWidth = 0;
        int rowHeight = 0;

        // First pass groups the visible children into rows, using the sizes from the last measure
        // with margins added.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            GravityFlowLayout.LayoutParams layoutParams = (GravityFlowLayout.LayoutParams) child.getLayoutParams();
            int currentChildWidth = child.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
            int currentChildHeight = child.getMeasuredHeight() + layoutParams.bottomMargin + layoutParams.topMargin;
            // Wrapping compares against the content width, view width minus padding, as
            // onMeasure does.
            if (rowWidth + currentChildWidth > width) {
                // Closes the current row before this child; if a row's first child is already
                // wider than the content width, an empty row of height 0 is recorded before it.
                rowHeights.add(rowHeight);
                rows.add(row);
                rowOffsets.add(getPaddingLeft() + (int) ((width - rowWidth) * gravityX));
                y += rowHeight;
                row = new ArrayList<>();
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += currentChildWidth;
            rowHeight = Math.max(rowHeight, currentChildHeight);

            row.add(child);
        }
        // The last row is closed after the loop, so rows always holds at least one entry, an empty
        // one when no child is visible.
        rowHeights.add(rowHeight);
        rows.add(row);
        rowOffsets.add(getPaddingLeft() + (int) ((width - rowWidth) * gravityX));

        // y now holds paddingTop plus the sum of the row heights, the block size the vertical
        // gravity works against.
        y += rowHeight;

        int offsetY = 0;
        // Example: height 300, paddingTop 10, rows of 40 and 50 give y = 100; CENTER_VERTICAL then
        // gives offsetY 100, and BOTTOM gives 200, so the last row ends at 300.
        switch (verticalGravity) {
            case Gravity.CENTER_VERTICAL: {
                offsetY = (height - y) / 2;
                break;
            }
            case Gravity.BOTTOM: {
                offsetY = height - y;
                break;
            }
            default: {
                offsetY = 0;
                break;
            }

        }

        // Second pass restarts at the top and places the rows in order, adding offsetY to every
        // child's top.
        y = getPaddingTop();
        for (int i = 0, count = rows.size(); i < count; i++) {
            rowHeight = rowHeights.get(i);
            row = rows.get(i);
            int rowOffset = rowOffsets.get(i);
            int childCount = row.size();

            int x = rowOffset;
            for (int j = 0; j < childCount; j++) {
                View child = row.get(j);
                if (child.getVisibility() != View.GONE) {
                    GravityFlowLayout.LayoutParams layoutParams = (GravityFlowLayout.LayoutParams) child.getLayoutParams();
                    int childHeightSpec;

                    // 如果子View的height设置为MATCH_PARENT，则设置childHeightSpec为EXACTLY，
                    // 并且高度为rowHeight（除去上下边距）。
                    if (layoutParams.height == LayoutParams.MATCH_PARENT) {
                        // Only children with MATCH_PARENT height are measured again, to fill the
                        // row height less their margins; the rest keep their size from onMeasure.
                        childHeightSpec = MeasureSpec.makeMeasureSpec(rowHeight - layoutParams.topMargin - layoutParams.bottomMargin, MeasureSpec.EXACTLY);

                        // 根据子View的width属性设置childWidthSpec。
                        // 如果子View的width设置为MATCH_PARENT，则childWidthSpec为EXACTLY，并且宽度为rowWidth。
                        if (layoutParams.width == LayoutParams.MATCH_PARENT) {
                            child.measure(MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.EXACTLY), childHeightSpec);

                            // 如果子View的width设置为WRAP_CONTENT，则childWidthSpec为AT_MOST，并且宽度为rowWidth。
                        } else if (layoutParams.width < 0) {
                            child.measure(MeasureSpec.makeMeasureSpec(rowWidth, MeasureSpec.AT_MOST), childHeightSpec);
                        } else {
                            // 否则，将childWidthSpec设置为子View的width属性值，并进行测量。
                            child.measure(MeasureSpec.makeMeasureSpec(layoutParams.width, MeasureSpec.EXACTLY), childHeightSpec);
                        }
                    }

                    // 获取子View的布局后的宽度和高度
                    int childWidth = child.getMeasuredWidth();
                    int childHeight = child.getMeasuredHeight();

                    // 根据子View的gravity属性，计算子View在垂直方向上的偏移量，用于调整子View在容器中的位置。
                    // 如果子View的gravity属性为Gravity.CENTER_VERTICAL或Gravity.CENTER，
                    // 则将偏移量设置为(rowHeight-childHeight-topMargin-bottomMargin)/2，即将子View居中。
                    // 如果子View的gravity属性为Gravity.BOTTOM，
                    // 则将偏移量设置为rowHeight-childHeight-topMargin-bottomMargin，即将子View对齐底部。
                    int childDeltaY = 0;
                    // Gravity.isVertical is true for any vertical bits, so the default -1 passes
                    // but matches no case and keeps a delta of 0 (top of the row). Example:
                    // rowHeight 48, childHeight 32, no margins, centred gives 8.
                    if (Gravity.isVertical(layoutParams.gravity)) {
                        switch (layoutParams.gravity) {
                            case Gravity.CENTER_VERTICAL:
                            case Gravity.CENTER:
                                childDeltaY = (rowHeight - childHeight - layoutParams.topMargin - layoutParams.bottomMargin) / 2;
                                break;
                            case Gravity.BOTTOM:
                                childDeltaY = rowHeight - childHeight - layoutParams.topMargin - layoutParams.bottomMargin;
                        }
                    }

                    // 布局子View，将子View放置在计算出的位置上。
                    // 其中，left表示子View左边距离容器的距离，top表示子View上边距离容器的距离，right表示子View右边距离容器的距离，bottom表示子View下边距离容器的距离。
                    child.layout(x + layoutParams.leftMargin, y + layoutParams.topMargin + childDeltaY + offsetY, x +
                            childWidth + layoutParams.leftMargin, y +
                            childHeight + layoutParams.topMargin + childDeltaY + offsetY);

                    // 在布局子View后，更新下一个子View的位置。
                    x += (childWidth + layoutParams.leftMargin + layoutParams.rightMargin);
                }
            }

            // 更新y值，准备下一行的布局。
            y += rowHeight;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets a provisional size that the setMeasuredDimension call at the end
        // replaces.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 获取父容器可用宽度，即父容器宽度 - 左右padding值
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Raw height from the spec, padding included; it is only the AT_MOST limit for children
        // and the result in EXACTLY mode.
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int requestedWidth = 0;

        // 初始化已占用的宽度和行高
        int rowWidth = 0;
        int rowHeight = 0;

        // 将已占用的总高度初始化为上下padding值之和
        int currentRowHeight = getPaddingTop() + getPaddingBottom();

        // 遍历所有子View，进行测量
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View child = getChildAt(i);
            // Each child's padding is reset on every measure: right padding horizontalSpacing
            // (doubled for the last child), bottom verticalSpacing, and top verticalSpacing only
            // while inLayoutPass is set.
            if (inLayoutPass) {
                if (i != childCount - 1) {
                    child.setPadding(0, verticalSpacing, horizontalSpacing, verticalSpacing);
                } else {
                    child.setPadding(0, verticalSpacing, 2 * horizontalSpacing, verticalSpacing);
                }
            } else {
                if (i != childCount - 1) {
                    child.setPadding(0, 0, horizontalSpacing, verticalSpacing);
                } else {
                    child.setPadding(0, 0, 2 * horizontalSpacing, verticalSpacing);
                }

            }

            boolean child_last = (i == childCount - 1);

            // 如果当前子View不可见，则忽略它
            if (child.getVisibility() == GONE) {
                // A GONE last child still closes the final row, so that row's width and height
                // reach the result.
                if (child_last) {
                    requestedWidth = Math.max(requestedWidth, rowWidth);
                    currentRowHeight += rowHeight;
                }
            } else {
                // Kept so an overflow can roll the row back to its width before this child.
                int lastRowWidth = rowWidth;
                // 测量子View并获取子View的LayoutParams
                measureChildWithMargins(child, widthMeasureSpec, rowWidth, heightMeasureSpec, currentRowHeight);
                LayoutParams flowLayoutParams = (GravityFlowLayout.LayoutParams) child.getLayoutParams();

                // 根据子View的LayoutParams重新测量子View
                int childWidthSize = flowLayoutParams.width;
                int childWidthMode;
                // MATCH_PARENT fills the content width less the margins exactly, WRAP_CONTENT may
                // use up to the content width, and a fixed size is exact.
                if (childWidthSize == LayoutParams.MATCH_PARENT) {
                    childWidthSize = maxWidth - (flowLayoutParams.leftMargin + flowLayoutParams.rightMargin);
                    childWidthMode = MeasureSpec.EXACTLY;
                } else if (childWidthSize < 0) {
                    childWidthSize = maxWidth;
                    childWidthMode = MeasureSpec.AT_MOST;
                } else {
                    childWidthMode = MeasureSpec.EXACTLY;
                }
                int childHeightSize = flowLayoutParams.height;
                int childHeightMode;
                // Fixed heights are exact; under an UNSPECIFIED parent the child picks its own
                // height; otherwise it may use up to the parent's height.
                if (childHeightSize >= 0) {
                    childHeightMode = MeasureSpec.EXACTLY;
                } else if (heightMode == MeasureSpec.UNSPECIFIED) {
                    childHeightMode = MeasureSpec.UNSPECIFIED;
                    childHeightSize = 0;
                } else {
                    childHeightSize = maxHeight;
                    childHeightMode = MeasureSpec.AT_MOST;
                }
                child.measure(MeasureSpec.makeMeasureSpec(childWidthSize, childWidthMode),
                        MeasureSpec.makeMeasureSpec(childHeightSize, childHeightMode));

                // 根据子View的LayoutParams计算子View占用的宽度
                int childWidth = child.getMeasuredWidth() + flowLayoutParams.leftMargin + flowLayoutParams.rightMargin;
                // 将已占用的宽度加上子View占用的宽度
                rowWidth += childWidth;

                // 如果已占用的宽度超过了可用宽度，则换行
                if (rowWidth > maxWidth) {
                    // After a layout pass the first overflow clears the flag and repeats this
                    // child (i-- before continue) with rowWidth rolled back, so the child is
                    // padded again without top spacing and measured again; children before it keep
                    // the padding they got with the flag set.
                    if (inLayoutPass) {
                        inLayoutPass = false;
                        i--;
                        rowWidth = lastRowWidth;
                        continue;
                    } else {
                        // 将上一行的宽度和高度计入测量结果
                        requestedWidth = Math.max(requestedWidth, lastRowWidth);
                        currentRowHeight += rowHeight;
                        // 重置已占用的宽度和行高
                        // 子View占用的宽度
                        rowWidth = childWidth;
                        // The overflowing child opens a new row. Example: content width 100,
                        // widths 60, 50, 30 and heights 20, 30, 10 give rows of 60 (height 20) and
                        // 80 (height 30), so the result is 80 wide and 50 high plus padding.
                        rowHeight = flowLayoutParams.topMargin + child.getMeasuredHeight() + flowLayoutParams.bottomMargin;
                    }
                    // 如果已占用的宽度没有超过可用宽度，则更新行高
                } else {
                    rowHeight = Math.max(rowHeight, flowLayoutParams.topMargin + child.getMeasuredHeight() + flowLayoutParams.bottomMargin);
                }

                // The last child closes the final row; with no children the result is padding
                // alone.
                if (child_last) {
                    requestedWidth = Math.max(requestedWidth, rowWidth);
                    currentRowHeight += rowHeight;
                }
            }
        }

        // 获取父容器的左右padding值
        int horizontalPadding = getPaddingLeft() + getPaddingRight();

        // 重新计算requestedWidth的值，包括padding值和最大宽度
        requestedWidth = horizontalPadding + requestedWidth;

        // 如果父容器宽度模式不是精确模式，则使用所有子View和padding值的宽度之和作为父容器宽度
        // 否则使用父容器宽度
        if (widthMode != MeasureSpec.EXACTLY) {
            // Under AT_MOST or UNSPECIFIED the width becomes the widest row plus horizontal
            // padding.
            maxWidth = requestedWidth;
        }

        // 如果父容器高度模式不是精确模式，则使用所有子View和padding值的高度之和作为父容器高度
        // 否则使用父容器高度
        if (heightMode != MeasureSpec.EXACTLY) {
            // Likewise the height becomes the sum of the row heights plus vertical padding.
            maxHeight = currentRowHeight;
        }

        // 设置父容器的测量结果
        setMeasuredDimension(widthMode != MeasureSpec.EXACTLY ? maxWidth : MeasureSpec.getSize(widthMeasureSpec), maxHeight);
    }

    /**
     * Only a changed value is stored and triggers requestLayout; a value with no horizontal bits
     * gets START and one with no vertical bits gets TOP.
     */
    public void setGravity(int gravity_to_set) {
        if (gravity != gravity_to_set) {
            if ((Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK & gravity_to_set) == 0) {
                gravity_to_set |= Gravity.START;
            }

            if ((gravity_to_set & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
                gravity_to_set |= Gravity.TOP;
            }

            gravity = gravity_to_set;
            requestLayout();
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Margins and size come from the XML attributes; gravity is not read from them and stays
        // -1.
        return new GravityFlowLayout.LayoutParams(getContext(), attrs);
    }

    @Override
    public void addView(View child, int index) {
        // Same wrapping as the single-argument overload, but the wrapper is inserted at the given
        // index.
        LinearLayout newLayout = new LinearLayout(context);
        LayoutParams newParams;
        if(child instanceof SpacerView) {
            newParams = new GravityFlowLayout.LayoutParams(-1, -2);
        }else if(child instanceof HorizontalGroupLayout) {
            newParams = new GravityFlowLayout.LayoutParams(-1, -2);
        }else {
            newParams = new GravityFlowLayout.LayoutParams(-2, -2);
        }
        newParams.gravity = Gravity.CENTER_VERTICAL;
        newLayout.setLayoutParams(newParams);
        newLayout.addView(child);
        super.addView(newLayout, index);
    }

    @Override
    public void addView(View child, int width, int height) {
        LinearLayout newLayout = new LinearLayout(context);
        // This overload has no spacer or group case; the wrapper and the given width and height go
        // to ViewGroup.addView(View, int, int).
        LayoutParams newParams = new GravityFlowLayout.LayoutParams(-2, -2);
        newParams.gravity = Gravity.CENTER_VERTICAL;
        newLayout.setLayoutParams(newParams);
        newLayout.addView(child);
        super.addView(newLayout, width, height);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        /**
         * -1 leaves a child at the top of its row in onLayout; the addView overloads set
         * CENTER_VERTICAL on their wrappers instead.
         */
        public int gravity = -1;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);

        }

        public LayoutParams(int w, int h) {
            super(w, h);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

}
