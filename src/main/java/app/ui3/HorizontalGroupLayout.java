/*
 * Lays out a grid of item views as a vertical stack of horizontal rows, one row per inner ItemSpec
 * array. The constructor creates empty rows and builds the index. setItems clears everything,
 * rebuilds the rows and the index, and then puts each view, taken from the list by its spec's
 * index, into its own cell container in the matching row. indexMap ties an item index to its row
 * and column and is rebuilt from items before any lookup.
 */
package app.ui3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlaro.client.android.app.R;

import java.util.Hashtable;
import java.util.List;

import app.layout.ItemSpec;
import app.ui.item.MultiTextItem;
import app.ui.util.ViewStyles;
import app.util3.StringUtils2;
import ui.valueview.ValueTextView;

public class HorizontalGroupLayout extends LinearLayout {

    /**
     * Maps an item index to its position; the row is kept in Dimensions.width and the column in
     * Dimensions.height.
     */
    public Hashtable<Integer, Dimensions> indexMap = new Hashtable<>();
    public ItemSpec[][] items;
    public final byte itemAlignment;
    public final byte itemPadding;

    public HorizontalGroupLayout(Context context, ItemSpec[][] itemSpecArr, boolean z, byte itemAlignment, byte itemPadding) {
        super(context);
        setContentDescription("HorizontalGroupLayout");
        this.items = itemSpecArr;
        this.itemAlignment = itemAlignment;
        this.itemPadding = itemPadding;
        // Full parent width and wrap-content height; orientation 1 stacks the rows vertically.
        setLayoutParams(new LayoutParams(-1, -2));
        setOrientation(1);
        buildRows();
        indexItems();
    }

    /**
     * Appends one horizontal LinearLayout (orientation 0) per row without removing existing
     * children, so callers must clear the layout first when rebuilding.
     */
    public final void buildRows() {
        for (ItemSpec[] row : this.items) {
            LinearLayout viewGroup = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
            viewGroup.setOrientation(0);
            ViewStyles.setGravityFromTypes(layoutParams, this.itemAlignment, this.itemPadding);
            viewGroup.setLayoutParams(layoutParams);
            addView(viewGroup);
        }
    }

    /**
     * Records each spec's position, row by row and left to right, so a duplicate index keeps the
     * last position. For example, indexes [[0, 1], [2]] give 0→(0,0), 1→(0,1) and 2→(1,0).
     */
    public final void indexItems() {
        this.indexMap.clear();
        int i = 0;
        while (true) {
            ItemSpec[][] itemSpecArr = this.items;
            int rowCount = itemSpecArr.length;

            if (i < rowCount) {
                for (int i2 = 0; i2 < itemSpecArr[i].length; i2++) {

                    ItemSpec itemSpec = this.items[i][i2];
                    this.indexMap.put(itemSpec.index, new Dimensions(i, i2));
                }
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Each cell must be a ViewGroup. Its views are removed first so that every item view has no
     * parent when it is added to a new cell, because a view that still has a parent cannot be
     * added.
     */
    public void setItems(ItemSpec[][] itemSpecArr, List<View> list) {
        this.items = itemSpecArr;
        int rowCount = getChildCount();
        for (int i = 0; i < rowCount; i++) {
            LinearLayout linearLayout = (LinearLayout) getChildAt(i);
            int cellCount = linearLayout.getChildCount();
            for (int i2 = 0; i2 < cellCount; i2++) {
                ((ViewGroup) linearLayout.getChildAt(i2)).removeAllViews();
            }
            linearLayout.removeAllViewsInLayout();
        }
        // Old rows are dropped before buildRows so that the new rows are not appended after them.
        removeAllViews();
        buildRows();
        indexItems();
        int i2 = 0;
        while (true) {
            ItemSpec[][] itemSpecArr2 = this.items;
            int itemRowCount = itemSpecArr2.length;

            if (i2 < itemRowCount) {
                for (int i3 = 0; i3 < itemSpecArr2[i2].length; i3++) {
                    // The spec index is both the position in list and the key in indexMap, so list
                    // needs an entry at every index used.
                    int id = itemSpecArr[i2][i3].index;
                    View view = list.get(id);
                    Dimensions dimensions = this.indexMap.get(id);
                    int rowIndex = dimensions.width;
                    int columnIndex = dimensions.height;
                    // Found through indexMap, so with a duplicate index both specs resolve to the
                    // last position holding it, and that row receives the view.
                    ItemSpec itemSpec = this.items[rowIndex][columnIndex];
                    boolean z = view instanceof MultiTextItem;

                    if (itemSpec != null) {
                        LinearLayout linearLayout2 = new LinearLayout(getContext());
                        LinearLayout.LayoutParams labelParams;
                        // Style 2 gives the label the full width and other styles wrap its
                        // content; the branches below may replace this.
                        if (itemSpec.style == 2) {
                            labelParams = new LinearLayout.LayoutParams(-1, -2);
                        } else {
                            labelParams = new LinearLayout.LayoutParams(-2, -2);
                        }
                        LinearLayout.LayoutParams valueParams;
                        LinearLayout.LayoutParams containerParams;
                        // A content width of -1 marks a stretch cell: it shares the leftover row width through
                        // weight 1.
                        if (itemSpec.contentWidth == -1) {
                            containerParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
                            Byte constraint = (Byte) view.getTag(R.id.tag_constraint);
                            // A constraint tag of 14 collapses the label to zero width with no
                            // weight; otherwise the label and the value each share width through
                            // weight 1.
                            if (constraint != null && constraint.byteValue() == 14) {
                                labelParams = new LinearLayout.LayoutParams(0, -2, 0.0f);
                            } else {
                                labelParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                            }
                            valueParams = new LinearLayout.LayoutParams(-1, -2, 1.0f);
                        } else {
                            // In a fixed cell, the container is itemSpec.width wide and the value
                            // is contentWidth wide. With column sizing, the label takes
                            // contentWidth only for a MultiTextItem tagged with column size type
                            // 2, and zero width otherwise.
                            containerParams = new LinearLayout.LayoutParams(itemSpec.width, -2);
                            if (itemSpec.useColumnSizeType) {
                                Byte b = (Byte) view.getTag(R.id.tag_col_size_type);
                                if ((view instanceof MultiTextItem) && b != null && b.byteValue() == 2) {
                                    labelParams = new LinearLayout.LayoutParams(itemSpec.contentWidth, -2);
                                } else {
                                    labelParams = new LinearLayout.LayoutParams(0, -2);
                                }
                            }
                            valueParams = new LinearLayout.LayoutParams(itemSpec.contentWidth, -2);
                        }
                        ViewStyles.setGravityFromTypes(containerParams, itemSpec.alignment, this.itemPadding);
                        linearLayout2.setLayoutParams(containerParams);
                        if (z) {
                            MultiTextItem multiTextItem = (MultiTextItem) view;
                            // Orientation 1 stacks the label above the value.
                            multiTextItem.setOrientation(1);
                            multiTextItem.getItemsLayout();
                            LinearLayout labelLayout = multiTextItem.getLabelLayout();
                            View firstLabel = labelLayout.getChildAt(0);
                            View secondLabel = labelLayout.getChildAt(1);
                            // Only checked when the first two label children are both
                            // ValueTextView; if both texts are empty, the label collapses to zero
                            // width and is marked detached.
                            if ((firstLabel instanceof ValueTextView) && (secondLabel instanceof ValueTextView)) {
                                String charSequence = ((ValueTextView) firstLabel).getText().toString();
                                String charSequence2 = ((ValueTextView) secondLabel).getText().toString();
                                if (StringUtils2.isEmpty(charSequence) && StringUtils2.isEmpty(charSequence2)) {
                                    labelParams = new LinearLayout.LayoutParams(0, -2);
                                    multiTextItem.setLabelAttached(false);
                                } else {
                                    multiTextItem.setLabelAttached(true);
                                }
                            }
                            multiTextItem.getLabelLayout().setLayoutParams(labelParams);
                            multiTextItem.getValueLayout().setLayoutParams(valueParams);
                            multiTextItem.updateLayoutGravity(true, (byte) 0, (byte) 0);
                            View separatorView = multiTextItem.getSeparatorView();
                            // 8 is View.GONE: the separator is hidden for compact or column-sized
                            // cells and shown (0) otherwise.
                            separatorView.setVisibility(itemSpec.compact || itemSpec.useColumnSizeType ? 8 : 0);
                            ViewStyles.setLinearGravity(multiTextItem.getItemsLayout(), itemSpec.alignment);
                        } else {
                            view.setLayoutParams(valueParams);
                            ViewStyles.setLinearGravity(linearLayout2, itemSpec.alignment);
                        }
                        if (z) {
                            LinearLayout itemsLayout = ((MultiTextItem) view).getItemsLayout();
                            ViewGroup.LayoutParams marginParams = view.getLayoutParams();
                            // A view without params gets MarginLayoutParams from its current size,
                            // which is zero before it has been laid out.
                            if (marginParams == null) {
                                marginParams = new ViewGroup.MarginLayoutParams(view.getWidth(), view.getHeight());
                            }
                            if (marginParams instanceof ViewGroup.MarginLayoutParams) {
                                // All four margins and the padding come from spacing type 0; the
                                // spec's own margin and padding are then applied to the inner
                                // items layout.
                                int leftMargin = ViewStyles.getSpacingForType((byte) 0);
                                int topMargin = ViewStyles.getSpacingForType((byte) 0);
                                int rightMargin = ViewStyles.getSpacingForType((byte) 0);
                                int bottomMargin = ViewStyles.getSpacingForType((byte) 0);
                                ((ViewGroup.MarginLayoutParams) marginParams).setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                                view.setLayoutParams(marginParams);
                            }
                            view.setPadding(ViewStyles.getSpacingForType((byte) 0), ViewStyles.getSpacingForType((byte) 0),
                                    ViewStyles.getSpacingForType((byte) 0), ViewStyles.getSpacingForType((byte) 0));
                            ViewStyles.applyMarginsToViews(itemSpec.margin, itemsLayout);
                            ViewStyles.applyPaddingToViews(itemSpec.padding, itemsLayout);
                        } else {
                            // For a plain view these are the valueParams set above, so setting the
                            // margins keeps their width.
                            ViewGroup.LayoutParams marginParams = view.getLayoutParams();
                            if (marginParams == null) {
                                marginParams = new ViewGroup.MarginLayoutParams(view.getWidth(), view.getHeight());
                            }
                            if (marginParams instanceof ViewGroup.MarginLayoutParams) {
                                int leftMargin = ViewStyles.getSpacingForType((byte) 0);
                                int topMargin = ViewStyles.getSpacingForType((byte) 0);
                                int rightMargin = ViewStyles.getSpacingForType((byte) 0);
                                int bottomMargin = ViewStyles.getSpacingForType((byte) 0);
                                ((ViewGroup.MarginLayoutParams) marginParams).setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
                                view.setLayoutParams(marginParams);
                            }
                            // Here the spec's margin becomes padding on the cell container, and
                            // the spec's padding goes on the view.
                            ViewStyles.applyPaddingToViews(itemSpec.margin, linearLayout2);
                            ViewStyles.applyPaddingToViews(itemSpec.padding, view);
                        }
                        linearLayout2.addView(view);
                        // The cell takes the item index as its view id.
                        linearLayout2.setId(id);
                        LinearLayout linearLayout = (LinearLayout) getChildAt(rowIndex);
                        linearLayout.addView(linearLayout2);
                        // A stretch cell and its whole row switch to match-parent width with
                        // weight 1, replacing the containerParams set above.
                        if (itemSpec.contentWidth == -1) {
                            linearLayout2.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0f));
                            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 1.0f));
                        }
                    }
                }
                i2++;
            } else {
                return;
            }
        }
    }
}
