/*
 * Lays children out in left-to-right lines that wrap when the next child would pass the inner
 * width, after wrapping each added view in a LinearLayout. onMeasure sets every wrapper's padding,
 * measures it and sums line heights and the widest line. onLayout then groups visible children
 * into lines, stores each line's views, height and starting x in three parallel lists, and places
 * them using the container gravity for the whole block and each child's gravity inside its line.
 * The layoutPending flag is set by onLayout and read and cleared by onMeasure, so the padding
 * children get depends on whether a layout has run.
 */
package app.ui3;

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

public class FlowLayout extends ViewGroup {

    /**
     * Filled by onLayout, one entry per line, at matching positions in lines and lineOffsets.
     */
    public final List<Integer> lineHeights;
    public final List<Integer> lineOffsets;
    public final List<List<View>> lines;
    public int gravity;
    /**
     * Set to true at the start of each onLayout; while it is true, onMeasure gives children top
     * padding, and onMeasure clears it when a child overflows its line.
     */
    public boolean layoutPending;
    public int verticalPadding;
    public int horizontalPadding;

    public Context context;

    public static class LayoutParams extends MarginLayoutParams {

        /**
         * Child gravity inside its line; -1 leaves the child at the top of its line.
         */
        public int gravity = -1;

        public LayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams layoutParams) {
            super(layoutParams);
        }

    }

    public FlowLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // 8388659 is Gravity.START | Gravity.TOP.
        this.gravity = 8388659;
        this.lines = new ArrayList<>();
        this.lineHeights = new ArrayList<>();
        this.lineOffsets = new ArrayList<>();
        this.verticalPadding = 0;
        this.horizontalPadding = 0;
        this.layoutPending = false;
        this.context = context;
        // Both paddings end up as Dimens.marginTiny, replacing the zeros set above.
        this.verticalPadding = Dimens.marginTiny;
        this.horizontalPadding = this.verticalPadding;
    }

    @Override
    public void addView(View view) {
        // FlowLayout measures and places only these wrappers; spacer and group views get a
        // match-parent width (-1), others wrap content (-2), and all are vertically centred (16)
        // in their line.
        LinearLayout linearLayout = new LinearLayout(this.context);
        LayoutParams layoutParams = new LayoutParams(((view instanceof SpacerView) || (view instanceof HorizontalGroupLayout)) ? -1 : -2, -2);
        layoutParams.gravity = 16;
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.addView(view);
        // Calls the ViewGroup version directly, so the wrapper is not wrapped again by this
        // class's addView(View, int).
        super.addView(linearLayout, -1);
    }

    @Override
    public ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(-1, -1);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
        return new LayoutParams(layoutParams);
    }

    public int getGravity() {
        return this.gravity;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.layoutPending = true;
        this.lines.clear();
        this.lineHeights.clear();
        this.lineOffsets.clear();
        // Inner width that lines fill; height is the full height and is used only for vertical
        // gravity.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight();
        int paddingTop = getPaddingTop();
        List<View> lineViews = new ArrayList<>();
        // share of the free line width that is put before each line
        float horizontalBias;
        // 7 masks the horizontal gravity bits; only the low three bits are compared, so START
        // falls to the default (left) and END matches RIGHT.
        switch (this.gravity & 7) {
            case Gravity.CENTER_HORIZONTAL:
                horizontalBias = 0.5f;
                break;
            case Gravity.RIGHT:
                horizontalBias = 1.0f;
                break;
            default:
                horizontalBias = 0.0f;
                break;
        }
        int lineHeight = 0;
        int lineWidth = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View view = getChildAt(index);
            // 8 is View.GONE; gone children take no space and belong to no line.
            if (view.getVisibility() != 8) {
                LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
                int measuredWidth = (layoutParams.leftMargin + layoutParams.rightMargin) + view.getMeasuredWidth();
                int measuredHeight = (layoutParams.topMargin + layoutParams.bottomMargin) + view.getMeasuredHeight();
                // The current line is closed before this child is counted. A child wider than the
                // whole width still gets a line of its own, and when nothing is on the current
                // line yet, an empty zero-height line is closed first.
                if (lineWidth + measuredWidth > width) {
                    this.lineHeights.add(Integer.valueOf(lineHeight));
                    this.lines.add(lineViews);
                    this.lineOffsets.add(Integer.valueOf(getPaddingLeft() + ((int) (((float) (width - lineWidth)) * horizontalBias))));
                    // paddingTop becomes the top of the next line, so after the loop it plus the
                    // last line's height gives contentHeight.
                    paddingTop += lineHeight;
                    lineViews = new ArrayList<>();
                    lineHeight = 0;
                    lineWidth = 0;
                }
                lineWidth += measuredWidth;
                lineHeight = Math.max(lineHeight, measuredHeight);
                lineViews.add(view);
            }
        }
        // The last line is always added, so lines has at least one entry, which is empty when no
        // child is visible.
        this.lineHeights.add(Integer.valueOf(lineHeight));
        this.lines.add(lineViews);
        this.lineOffsets.add(Integer.valueOf(getPaddingLeft() + ((int) (((float) (width - lineWidth)) * horizontalBias))));
        int contentHeight = paddingTop + lineHeight;
        int verticalOffset;
        // 112 masks the vertical gravity bits and the whole block of lines is shifted: height 500
        // and content 200 give 150 for centre and 300 for bottom. contentHeight counts the top
        // padding but not the bottom padding.
        switch (this.gravity & 112) {
            case Gravity.CENTER_VERTICAL:
                verticalOffset = (height - contentHeight) / 2;
                break;
            case Gravity.BOTTOM:
                verticalOffset = height - contentHeight;
                break;
            default:
                verticalOffset = 0;
                break;
        }
        int size = this.lines.size();
        // Placement restarts from the top padding; verticalOffset is added to each child instead.
        int lineTop = getPaddingTop();
        for (int line = 0; line < size; line++) {
            int currentLineHeight = this.lineHeights.get(line).intValue();
            List<View> list = this.lines.get(line);
            int lineLeft = this.lineOffsets.get(line).intValue();
            int count = list.size();
            for (int position = 0; position < count; position++) {
                View view = list.get(position);
                if (view.getVisibility() != 8) {
                    LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
                    // Match-parent height children are measured again to fill their line: exactly
                    // the line height minus vertical margins, with the width EXACTLY (1073741824)
                    // for fixed and match-parent widths and AT_MOST (Integer.MIN_VALUE) for wrap
                    // content.
                    if (layoutParams.height == -1) {
                        int childWidth = layoutParams.width;
                        int widthMode;
                        if (childWidth == -1) {
                            // Keeps the width it was measured with, which its line was built from.
                            childWidth = view.getMeasuredWidth();
                            widthMode = 1073741824;
                        } else if (childWidth < 0) {
                            widthMode = Integer.MIN_VALUE;
                            childWidth = view.getMeasuredWidth();
                        } else {
                            widthMode = 1073741824;
                        }
                        view.measure(MeasureSpec.makeMeasureSpec(childWidth, widthMode),
                                MeasureSpec.makeMeasureSpec(currentLineHeight - layoutParams.topMargin
                                        - layoutParams.bottomMargin, 1073741824));
                    }
                    int measuredWidth = view.getMeasuredWidth();
                    int measuredHeight = view.getMeasuredHeight();
                    int gravityOffset;
                    // Only centre-vertical (16), centre (17) and bottom (80) move a child inside
                    // its line; for example, a 20 px child in a 40 px line with no margins moves
                    // down 10 px when centred.
                    if (Gravity.isVertical(layoutParams.gravity)) {
                        int childGravity = layoutParams.gravity;
                        if (childGravity == 16 || childGravity == 17) {
                            gravityOffset = (currentLineHeight - measuredHeight - layoutParams.topMargin - layoutParams.bottomMargin) / 2;
                        } else if (childGravity == 80) {
                            gravityOffset = currentLineHeight - measuredHeight - layoutParams.topMargin - layoutParams.bottomMargin;
                        } else {
                            gravityOffset = 0;
                        }
                    } else {
                        gravityOffset = 0;
                    }
                    int leftMargin = layoutParams.leftMargin;
                    int topMargin = layoutParams.topMargin;
                    view.layout(lineLeft + leftMargin,
                            lineTop + topMargin + gravityOffset + verticalOffset,
                            lineLeft + measuredWidth + leftMargin,
                            measuredHeight + lineTop + topMargin + gravityOffset + verticalOffset);
                    // Advances x by the child's full width, both margins included.
                    lineLeft = measuredWidth + layoutParams.leftMargin + layoutParams.rightMargin + lineLeft;
                }
            }
            lineTop += currentLineHeight;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width available to a line after horizontal padding; a line wraps once its running width
        // passes it.
        int size = (MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft()) - getPaddingRight();
        int size2 = MeasureSpec.getSize(heightMeasureSpec);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int mode2 = MeasureSpec.getMode(heightMeasureSpec);
        int paddingTop = getPaddingTop();
        int totalHeight = getPaddingBottom() + paddingTop;
        int childCount = getChildCount();
        int lineHeight = 0;
        int lineWidth = 0;
        int maxLineWidth = 0;
        for (int index = 0; index < childCount; index++) {
            View childAt = getChildAt(index);
            // Every wrapper gets left and bottom padding, and only the last one gets right
            // padding. Top padding is added only while layoutPending is set, and because padding
            // changes the measured size, line breaks can differ before and after the first layout.
            if (this.layoutPending) {
                childAt.setPadding(this.horizontalPadding, this.verticalPadding, index != childCount + -1 ? 0 : this.horizontalPadding, this.verticalPadding);
            } else {
                childAt.setPadding(this.horizontalPadding, 0, index != childCount + -1 ? 0 : this.horizontalPadding, this.verticalPadding);
            }
            boolean z = index == childCount - 1;
            if (childAt.getVisibility() == 8) {
                if (z) {
                    maxLineWidth = Math.max(maxLineWidth, lineWidth);
                    totalHeight += lineHeight;
                }
            } else {
                int previousWidth = lineWidth;
                // The child is measured again below with its own specs, and that result replaces
                // this one.
                measureChildWithMargins(childAt, widthMeasureSpec, lineWidth, heightMeasureSpec, totalHeight);
                LayoutParams layoutParams = (LayoutParams) childAt.getLayoutParams();
                int width = layoutParams.width;
                int heightMode = Integer.MIN_VALUE;
                int widthMode;
                // Match parent gets the inner width minus margins, EXACTLY; wrap content gets the
                // inner width as AT_MOST; a fixed width is EXACTLY that value.
                if (width == -1) {
                    width = size - (layoutParams.leftMargin + layoutParams.rightMargin);
                    widthMode = 1073741824;
                } else if (width < 0) {
                    width = size;
                    widthMode = Integer.MIN_VALUE;
                } else {
                    widthMode = 1073741824;
                }
                int height = layoutParams.height;
                // A fixed height is EXACTLY. Otherwise the height is UNSPECIFIED (mode 0) when the
                // parent's height is unspecified, and AT_MOST the parent's height in all other
                // cases.
                if (height >= 0) {
                    heightMode = 1073741824;
                } else if (mode2 == 0) {
                    heightMode = 0;
                    height = 0;
                } else {
                    height = size2;
                }
                childAt.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
                int childWidth = childAt.getMeasuredWidth() + layoutParams.leftMargin + layoutParams.rightMargin;
                lineWidth = previousWidth + childWidth;
                // The child does not fit, so it starts a new line: the finished line's width
                // counts toward the widest line, and its height is added to the total.
                if (lineWidth > size) {
                    if (this.layoutPending) {
                        // measure the same child again with the padding used before layout
                        this.layoutPending = false;
                        // Together with the loop's increment, this revisits the same child.
                        // layoutPending is already false, so the retry cannot repeat, and the line
                        // width goes back to what it was before this child.
                        index--;
                        lineWidth = previousWidth;
                        continue;
                    }
                    maxLineWidth = Math.max(maxLineWidth, previousWidth);
                    totalHeight += lineHeight;
                    lineHeight = childAt.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin;
                    lineWidth = childWidth;
                } else {
                    lineHeight = Math.max(lineHeight, childAt.getMeasuredHeight() + layoutParams.topMargin + layoutParams.bottomMargin);
                }
                // The last child, gone or not, closes the final line into the widest width and the
                // total height.
                if (z) {
                    maxLineWidth = Math.max(maxLineWidth, lineWidth);
                    totalHeight += lineHeight;
                }
            }
        }
        int measuredWidth = (getPaddingLeft() + maxLineWidth) + getPaddingRight();
        // An EXACTLY spec keeps its size; any other mode reports the content size with padding.
        setMeasuredDimension(mode != 1073741824 ? measuredWidth : MeasureSpec.getSize(widthMeasureSpec), mode2 != 1073741824 ? totalHeight : size2);
    }

    public void setGravity(int i) {
        if (this.gravity != i) {
            // 8388615 masks the horizontal bits, including the relative flag. With none set, START
            // (8388611) is added, and with no vertical bits (112) set, TOP (48) is added; for
            // example, setGravity(Gravity.BOTTOM) stores BOTTOM | START.
            if ((8388615 & i) == 0) {
                i |= 8388611;
            }
            if ((i & 112) == 0) {
                i |= 48;
            }
            this.gravity = i;
            requestLayout();
        }
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new LayoutParams(getContext(), attributeSet);
    }

    @Override
    public void addView(View view, int index) {
    	// Same wrapping as addView(View), but inserted at the given child index.
    	LayoutParams layoutParams;
    	LinearLayout linearLayout = new LinearLayout(this.context);
        if ((view instanceof SpacerView) || (view instanceof HorizontalGroupLayout)) {
            layoutParams = new LayoutParams(-1, -2);
        } else {
            layoutParams = new LayoutParams(-2, -2);
        }
        layoutParams.gravity = 16;
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.addView(view);
        super.addView(linearLayout, index);
    }

    @Override
    public void addView(View view, int width, int height) {
        LinearLayout linearLayout = new LinearLayout(this.context);
        // Always wrap content, even for spacer and group views; the wrapper goes to ViewGroup with
        // the given width and height.
        LayoutParams layoutParams = new LayoutParams(-2, -2);
        layoutParams.gravity = 16;
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.addView(view);
        super.addView(linearLayout, width, height);
    }

}
