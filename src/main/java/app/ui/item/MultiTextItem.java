/*
 * Builds an Android row that shows a label (with optional subtext) beside or above a value view
 * (with optional value info text). The constructor wraps everything in one inner itemsLayout,
 * picks a stacked or a weighted side-by-side arrangement from the column size and constraint type,
 * and finishes by calling updateLayoutGravity. That method reads the current text of the label,
 * subtext, value and value info views and, from which ones are blank, sets vertical gravity,
 * minimum heights, visibility and whether the label column stays attached. setValueInfoText fills
 * and styles the value info text and reruns that pass, so text changed elsewhere affects layout
 * only when updateLayoutGravity runs again.
 */
package app.ui.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import answer.AnswerTypeChecks;
import com.zenlaro.client.android.app.R;
import config.AnswerTypes;
import app.ui2.Dimens;
import app.ui.form.ColoredLabelView;
import app.style.Point2;
import app.style.StyleState;
import app.util3.StringUtils2;
import app.ui.util.ViewStyles;
import ui.valueview.ValueTextView;

public class MultiTextItem extends LinearLayout {
    /**
     * Value 2 stacks the label above the value; in the side-by-side row, 3 and 4 give 25/75 and
     * 75/25 label/value weights, and any other value gives equal weights.
     */
    public final byte columnSizeType;

    /**
     * Value 13 truncates the label texts to one line, 37 sets isSpecialType, 9 sets isPaddingOnly,
     * and 8 or 13 enable the text split check in the constructor.
     */
    public final byte constraintType;

    /**
     * The only direct child of this view, holding the label column, the separator (row layout
     * only) and the value column.
     */
    public LinearLayout itemsLayout;

    /**
     * Kept so that setLabelAttached can restore the separator's width after collapsing it to zero.
     */
    public LinearLayout.LayoutParams separatorParams;

    /**
     * Holds labelView and subTextView, or two zero-height placeholders; setLabelAttached can
     * remove it from itemsLayout and insert it again.
     */
    public final LinearLayout labelLayout;

    public final LinearLayout separatorView;

    public final ValueTextView labelView;

    public final ValueTextView subTextView;

    public final ValueTextView valueInfoTextView;

    /**
     * Cast to TextView on every textual-type path and for constraint types 8 and 13, so it must be
     * a TextView there or a ClassCastException follows.
     */
    public final View valueView;

    public final LinearLayout valueLayout;

    /**
     * Supplies the value info text color in setValueInfoText.
     */
    public StyleState settings;

    public boolean useSecondaryMetric;

    /**
     * These three flags are set once in the constructor from constraintType and answerType.
     */
    public boolean isSpecialType;

    public boolean isCompact;

    public boolean isPaddingOnly;

    /**
     * labelView, subTextView and valueInfoTextView must be non-null, since their text is read in
     * updateLayoutGravity at the end of construction.
     */
    public MultiTextItem(Context context, byte answerType, byte columnSizeType, byte constraintType, boolean itemsFilled, int style, byte textSizeType, ValueTextView labelView, ValueTextView subTextView, View valueView, ValueTextView valueInfoTextView, boolean forceFilled, byte labelHorizontalGravity, byte valueHorizontalGravity, StyleState styleState, boolean useSecondaryMetric) {
        super(context);
        setContentDescription("multiTextItem");
        this.columnSizeType = columnSizeType;
        // Stores the two bytes as boxed Byte tags under R.id keys so they can be read back from
        // the view with getTag.
        setTag(R.id.tag_col_size_type, columnSizeType);
        setTag(R.id.tag_constraint, constraintType);
        this.constraintType = constraintType;
        this.labelView = labelView;
        this.subTextView = subTextView;
        this.valueView = valueView;
        this.valueInfoTextView = valueInfoTextView;
        this.settings = styleState;
        this.useSecondaryMetric = useSecondaryMetric;
        this.itemsLayout = new LinearLayout(getContext());
        this.itemsLayout.setContentDescription("itemsLayout");
        // -1 is MATCH_PARENT, so itemsLayout fills this view in both directions.
        this.itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        // The separator width comes from ViewStyles spacing type 2 and its height matches the
        // parent.
        this.separatorParams = new LinearLayout.LayoutParams(ViewStyles.getSpacingForType((byte)2), -1);
        addView(this.itemsLayout);
        setOrientation(1);
        // Only the label, subtext and value info views are limited to one ellipsized line;
        // valueView keeps its own line settings.
        if (constraintType == 13) {
            labelView.setMaxLines(1);
            labelView.setEllipsize(TextUtils.TruncateAt.END);
            subTextView.setMaxLines(1);
            subTextView.setEllipsize(TextUtils.TruncateAt.END);
            valueInfoTextView.setMaxLines(1);
            valueInfoTextView.setEllipsize(TextUtils.TruncateAt.END);
        }
        // Full width, wrapped height, and gravity 16 (CENTER_VERTICAL) within a parent
        // LinearLayout.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
        layoutParams.gravity = 16;
        setLayoutParams(layoutParams);
        this.labelLayout = new LinearLayout(context);
        this.labelLayout.setContentDescription("labelLayout");
        this.labelLayout.setOrientation(1);
        this.separatorView = new LinearLayout(context);
        this.separatorView.setContentDescription("separatorLayout");
        this.separatorView.setLayoutParams(this.separatorParams);
        this.valueLayout = new LinearLayout(context);
        this.valueLayout.setContentDescription("valueLayout");
        this.valueLayout.setOrientation(1);
        // With forceFilled the background shape goes on the inner itemsLayout instead of on this
        // view.
        if (forceFilled) {
            ViewStyles.setRectBackground(this.itemsLayout, itemsFilled, style, textSizeType, Dimens.cornerRadiusSmall);
        } else {
            ViewStyles.setRectBackground(this, itemsFilled, style, textSizeType, Dimens.cornerRadiusSmall);
        }
        this.isSpecialType = (constraintType == 37);
        this.isCompact = (AnswerTypes.isCompactType((byte)5, constraintType) && !AnswerTypeChecks.isSpecialAnswer(answerType));
        this.isPaddingOnly = (constraintType == 9);
        // The && short-circuit means valueView is cast and its text read only for types 8 and 13,
        // and the text present at construction decides the arrangement.
        boolean isTextSplitAllowed = ((constraintType == 8 || constraintType == 13) && AnswerTypes.isTextSplitAllowed(constraintType, columnSizeType, ((TextView)valueView).getText().toString(), valueInfoTextView.getText().toString()));
        // Stacked arrangement: vertical itemsLayout with full-width label over value; the
        // separator is never added here.
        if (columnSizeType == 2 || isTextSplitAllowed || this.isPaddingOnly) {
            this.itemsLayout.setOrientation(1);
            this.labelLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            this.valueLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            this.itemsLayout.addView(this.labelLayout);
            this.itemsLayout.addView(this.valueLayout);
        } else {
            float leftWeight, rightWeight;
            // Row arrangement: label, separator and value side by side, with zero widths so the
            // weights below divide the width left after the separator.
            this.itemsLayout.setOrientation(0);
            this.itemsLayout.addView(this.labelLayout);
            this.itemsLayout.addView(this.separatorView);
            this.itemsLayout.addView(this.valueLayout);
            // label/value column weights depend on the column size type
            switch (columnSizeType) {
                // Example: type 3 gives the label 2.5 of 10 weight units (25%) and the value 7.5
                // (75%); type 4 swaps them.
                case 3:
                    leftWeight = 2.5F;
                    rightWeight = 7.5F;
                    break;
                case 4:
                    leftWeight = 7.5F;
                    rightWeight = 2.5F;
                    break;
                default:
                    leftWeight = 1.0F;
                    rightWeight = 1.0F;
                    break;
            }
            this.labelLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -2, leftWeight));
            this.valueLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -2, rightWeight));
        }
        // Otherwise two zero-height placeholder views fill labelLayout, so in the row arrangement
        // the label column still takes its weighted width but no height.
        if (AnswerTypes.isPairedType(constraintType) && !this.isCompact && !this.isSpecialType && !this.isPaddingOnly) {
            this.labelLayout.addView(labelView);
            this.labelLayout.addView(subTextView);
            setLabelAttached(true);
        } else {
            View emptyLabel = new View(getContext());
            emptyLabel.setLayoutParams(new LinearLayout.LayoutParams(-1, 0));
            this.labelLayout.addView(emptyLabel);
            View emptySubview = new View(getContext());
            emptySubview.setLayoutParams(new LinearLayout.LayoutParams(-1, 0));
            this.labelLayout.addView(emptySubview);
        }
        // In padding-only mode neither valueView nor valueInfoTextView is added; valueLayout
        // copies valueView's top and bottom padding to keep the vertical spacing.
        if (this.isPaddingOnly) {
            this.valueLayout.setPadding(0, valueView.getPaddingTop(), 0, valueView.getPaddingBottom());
        } else {
            this.valueLayout.addView(valueView);
            this.valueLayout.addView(valueInfoTextView);
        }
        // The horizontal gravities are boxed so updateLayoutGravity applies them; callers pass
        // null to keep the current ones.
        updateLayoutGravity(false, Byte.valueOf(labelHorizontalGravity), Byte.valueOf(valueHorizontalGravity));
    }

    public void setLabelAttached(boolean attached) {
        if (attached) {
            // Attaching happens only when labelLayout has no parent; index 0 keeps it ahead of the
            // separator and value column.
            if (this.labelLayout.getParent() == null) {
                this.itemsLayout.addView(this.labelLayout, 0);
                if (this.separatorView.getParent() == this.itemsLayout)
                    this.separatorView.setLayoutParams(this.separatorParams);
            }
        } else if (this.labelLayout.getParent() == this.itemsLayout) {
            // Detaching happens only when itemsLayout is the parent; the separator is then
            // collapsed to 0x0 so no gap is left before the value.
            this.itemsLayout.removeView(this.labelLayout);
            if (this.separatorView.getParent() == this.itemsLayout)
                this.separatorView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        }
    }

    public void setValueInfoText(String text, boolean verticalCentered) {
        Point2 point = Point2.POINT_B;
        // The color comes from settings.getTextSize() when useSecondaryMetric is set, else from
        // settings.getOpacity().
        int paintColor = this.useSecondaryMetric ? this.settings.getTextSize() : this.settings.getOpacity();
        // Writes into the shared Point2.POINT_B object, so anything else reading POINT_B sees this
        // color too.
        point.color = paintColor;
        ViewStyles.applyTextStyleWithGravity(this.valueInfoTextView, point, (byte)0, paintColor);
        this.valueInfoTextView.setText(text);
        this.valueInfoTextView.setVisibility(0);
        // Null gravities leave horizontal alignment unchanged, while the new text changes
        // hasValueInfo and therefore visibility and vertical alignment.
        updateLayoutGravity(verticalCentered, null, null);
    }

    // Gravity is toggled between top (0x30) and center-vertical (0x10) depending on which texts are present.
    public void updateLayoutGravity(boolean verticalCentered, Byte labelHorizontalGravity, Byte answerHorizontalGravity) {
        // Every decision below follows from which of the four texts are blank, so this method must
        // run again after any of them changes.
        boolean hasSubText = !StringUtils2.isBlank(this.subTextView.getText().toString());
        boolean hasLabel = !StringUtils2.isBlank(this.labelView.getText().toString());
        boolean hasValueInfo = !StringUtils2.isBlank(this.valueInfoTextView.getText().toString());
        boolean isFixedWidth = (this.columnSizeType == 2);
        // Split text is checked only for fixed-width (type 2) textual items; in the row
        // arrangement isSplitText stays false.
        boolean isSplitText = (isFixedWidth && AnswerTypes.isTextualType(this.constraintType)) ? AnswerTypes.isTextSplitAllowed(this.constraintType, this.columnSizeType, ((TextView)this.valueView).getText().toString(), this.valueInfoTextView.getText().toString()) : false;
        if (labelHorizontalGravity != null)
            ViewStyles.setLayoutGravity(this.labelLayout, labelHorizontalGravity);
        if (answerHorizontalGravity != null)
            ViewStyles.setLayoutGravity(this.valueLayout, answerHorizontalGravity);
        // Fixed width removes the label column when the type is not paired or both label texts are
        // blank; in the row arrangement the separator becomes GONE (8) only when centering with
        // both label texts blank.
        if (isFixedWidth) {
            if (!AnswerTypes.isPairedType(this.constraintType) || !hasLabel && !hasSubText) {
                this.labelLayout.setMinimumHeight(0);
                setLabelAttached(false);
            }
        } else {
            this.separatorView.setVisibility(verticalCentered && !hasLabel && !hasSubText ? 8 : 0);
        }
        if (AnswerTypes.isTextualType(this.constraintType)) {
            boolean hasValue = !StringUtils2.isBlank(((TextView)this.valueView).getText().toString());
            // When exactly one label text is present, only that view's vertical alignment changes;
            // both label minimum heights are cleared either way.
            if (hasLabel && !hasSubText) {
                int labelGravity = this.labelView.getGravity();
                // The top-alignment XOR assumes the center bit is already set. Example: gravity 0x33
                // (top|left) becomes 0x13 (center|left) when centered. Toggling 0x10 off when it
                // is not set would add it instead.
                this.labelView.setGravity(verticalCentered ? (labelGravity & ~0x30 | 0x10) : (labelGravity ^ 0x10 | 0x30));
                this.labelView.setMinimumHeight(0);
                this.subTextView.setMinimumHeight(0);
            } else if (!hasLabel && hasSubText) {
                this.labelView.setMinimumHeight(0);
                int subTextGravity = this.subTextView.getGravity();
                this.subTextView.setGravity(verticalCentered ? (subTextGravity & ~0x30 | 0x10) : (subTextGravity ^ 0x10 | 0x30));
                this.subTextView.setMinimumHeight(0);
            } else if (isFixedWidth && !hasLabel && !hasSubText) {
                this.labelView.setMinimumHeight(0);
                this.subTextView.setMinimumHeight(0);
                this.labelLayout.setMinimumHeight(0);
                setLabelAttached(false);
            } else {
                // The OR with 0x30 always leaves the top bits set: 0x13 becomes 0x03 then 0x33,
                // and 0x33 becomes 0x23 then 0x33.
                this.labelView.setGravity(this.labelView.getGravity() ^ 0x10 | 0x30);
                this.subTextView.setGravity(this.subTextView.getGravity() ^ 0x10 | 0x30);
                this.labelView.setMinimumHeight(0);
                this.subTextView.setMinimumHeight(0);
                this.labelLayout.setMinimumHeight(0);
            }
            // Split text hides both value views (8 is GONE).
            if (isSplitText) {
                this.valueView.setVisibility(8);
                this.valueInfoTextView.setVisibility(8);
            } else if (hasValue && !hasValueInfo) {
                ((TextView)this.valueView).setVisibility(0);
                int valueGravity = ((TextView)this.valueView).getGravity();
                ((TextView)this.valueView).setGravity(verticalCentered ? (valueGravity & ~0x30 | 0x10) : (valueGravity ^ 0x10 | 0x30));
                ((TextView)this.valueView).setMinimumHeight(0);
                this.valueInfoTextView.setVisibility(8);
            } else if (!hasValue && hasValueInfo) {
                this.valueInfoTextView.setVisibility(0);
                ((TextView)this.valueView).setVisibility(8);
                int valueInfoGravity = this.valueInfoTextView.getGravity();
                this.valueInfoTextView.setGravity(verticalCentered ? (valueInfoGravity & ~0x30 | 0x10) : (valueInfoGravity ^ 0x10 | 0x30));
                this.valueInfoTextView.setMinimumHeight(0);
            } else {
                ((TextView)this.valueView).setMinimumHeight(0);
                // Both or neither value texts present: both views stay visible, top aligned, with
                // minimum heights cleared.
                this.valueInfoTextView.setMinimumHeight(0);
                ((TextView)this.valueView).setVisibility(0);
                this.valueInfoTextView.setVisibility(0);
                int valueGravity1 = ((TextView)this.valueView).getGravity();
                ((TextView)this.valueView).setGravity(valueGravity1 ^ 0x10 | 0x30);
                int valueInfoGravity1 = this.valueInfoTextView.getGravity();
                this.valueInfoTextView.setGravity(valueInfoGravity1 ^ 0x10 | 0x30);
                this.valueLayout.setMinimumHeight(0);
            }
        } else {
            // Non-textual types center the sole label text and give it a minimum height of
            // Dimens.buttonSize unless centering is requested or the width is fixed; a row item
            // with verticalCentered false gets buttonSize.
            if (hasLabel && !hasSubText) {
                int labelGravity = this.labelView.getGravity();
                this.labelView.setGravity(labelGravity | 0x10);
                boolean isAligned = (verticalCentered || isFixedWidth);
                this.labelView.setMinimumHeight(isAligned ? 0 : Dimens.buttonSize);
                this.subTextView.setMinimumHeight(0);
            } else if (!hasLabel && hasSubText) {
                // The subtext takes the label view's gravity with the center-vertical bit added,
                // not its own.
                this.subTextView.setGravity(this.labelView.getGravity() | 0x10);
                boolean isAligned = (verticalCentered || isFixedWidth);
                this.subTextView.setMinimumHeight(isAligned ? 0 : Dimens.buttonSize);
                this.labelView.setMinimumHeight(0);
            } else {
                this.labelView.setMinimumHeight(0);
                this.subTextView.setMinimumHeight(0);
                // Only a ColoredLabelView value loses its minimum height, and only when centering.
                if (verticalCentered) {
                    View valueView = this.valueView;
                    if (valueView instanceof ColoredLabelView)
                        valueView.setMinimumHeight(0);
                }
            }
            this.valueInfoTextView.setMinimumHeight(0);
            if (AnswerTypes.isTextualType(this.constraintType) && this.valueView instanceof TextView) {
                TextView valueTextView = (TextView)this.valueView;
                boolean hasValue = !StringUtils2.isBlank(valueTextView.getText().toString());
                if (hasValue && !hasValueInfo) {
                    valueTextView.setGravity(this.labelView.getGravity() | 0x10);
                    boolean isAligned = (verticalCentered || isFixedWidth);
                    valueTextView.setMinimumHeight(isAligned ? 0 : Dimens.buttonSize);
                    this.valueInfoTextView.setMinimumHeight(0);
                } else if (!hasValue && hasValueInfo) {
                    this.valueInfoTextView.setGravity(this.labelView.getGravity() | 0x10);
                    boolean isAligned = (verticalCentered || isFixedWidth);
                    this.valueInfoTextView.setMinimumHeight(isAligned ? 0 : Dimens.buttonSize);
                    valueTextView.setMinimumHeight(0);
                } else {
                    valueTextView.setMinimumHeight(0);
                    this.valueInfoTextView.setMinimumHeight(0);
                }
            }
        }
    }

    public byte getColumnSizeType() {
        return this.columnSizeType;
    }

    public LinearLayout getItemsLayout() {
        return this.itemsLayout;
    }

    public LinearLayout getLabelLayout() {
        return this.labelLayout;
    }

    public ValueTextView getLabelView() {
        return this.labelView;
    }

    public View getSeparatorView() {
        return this.separatorView;
    }

    public ValueTextView getSubTextView() {
        return this.subTextView;
    }

    public ValueTextView getValueInfoTextView() {
        return this.valueInfoTextView;
    }

    public LinearLayout getValueLayout() {
        return this.valueLayout;
    }

    /**
     * Returns the same valueLayout object as getValueLayout, typed as View.
     */
    public View getValueLayoutView() {
        return this.valueLayout;
    }

    public View getValueView() {
        return this.valueView;
    }
}
