/*
 * RecyclerView adapter that draws the rows of a Registry table as views. Each position in the
 * table's ItemIndex is either a group header (flag 1) or a data row whose id is taken from ids.
 * Binding runs under the table's lock. It either updates a TableRowView already held by the
 * ViewHolder or builds a new one: a leading focus view, then one cell for each visible column.
 * After that it tags the row, wires TableListView for clicks and cell callbacks, and sets IME
 * actions so the last row's rightmost focusable input shows Done. cachedText is shared with
 * TableUtil across binds.
 */
package app.table3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.StartupDelegate;
import app.model3.PositionException;
import app.model4.ItemIndex;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import ui.valueview.ValueTextView;
import app.ui3.ChoiceListener;
import app.ui3.Refreshable;
import app.util3.StringUtils2;
import config.AnswerTypes;
import lorvemex.Registry;
import ui.tablefield.StepperField;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TableAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final boolean editable;
    /**
     * Supplies the rows, cell states and the lock held during binding. Its item index is refreshed
     * once, in the constructor.
     */
    public final Registry table;
    public final int columnCount;
    public final boolean compact;
    public final ScreenCallback styles;
    /**
     * Indexed by column; a value above zero shows the column. Binding reads entries 0 to
     * columnCount - 1, so the array needs at least columnCount entries.
     */
    public int[] visibleColumns;
    public final StartupDelegate formatter;
    public final ChoiceListener labelProvider;
    public final Refreshable validator;
    /**
     * One dp in pixels, used as the top and bottom margin of each new row's focus view.
     */
    public final int margin;
    /**
     * Receives row clicks and long clicks, and row selection through RowFocusListener. It is also
     * passed three times to TableUtil.createTableRow as the cell listener.
     */
    public final TableListView clickHandler;
    /**
     * Maps TableUtil.cellKey(row, column) to text. During binding, the text of a ValidatedEditText
     * that is not valid is stored here only if the key has no entry yet.
     */
    public final Hashtable<String, String> cachedText;

    /**
     * columnCount is read once, so a later change to the table's column count is not picked up by
     * this adapter.
     */
    public TableAdapter(Context context, boolean editable, Registry table, TableListView clickHandler, int[] visibleColumns,
                        StyleState metrics,
                        StartupDelegate formatter, ScreenCallback styles, Hashtable<String, String> cachedText,
                        ChoiceListener labelProvider,
                        Refreshable validator) {
        this.context = context;
        this.table = table;
        columnCount = table.getColumnCount();
        compact = table.getType() == 16;
        this.editable = editable;

        this.styles = styles;
        this.formatter = formatter;
        // Done before any binding, so the first getItemCount and bind see a current index.
        table.refreshIndex();
        ViewStyles.createFilledRoundRectDrawable(metrics.getLevel());
        metrics.getLevel();
        this.labelProvider = labelProvider;
        this.validator = validator;
        this.clickHandler = clickHandler;
        this.cachedText = cachedText;
        this.visibleColumns = visibleColumns;
        this.margin = (int) ScreenUtils.dpToPx(1);
    }

    /**
     * Returns zero when no column is visible. For example, visibleColumns {0, 0} gives 0 items
     * even if the index holds ten. Otherwise returns the full index size, headers included.
     */
    @Override
    public int getItemCount() {

        boolean tableVisible = false;

        for (int visibleColumn : visibleColumns) {
            if (visibleColumn > 0) {
                tableVisible = true;
                break;
            }
        }

        return tableVisible ? table.getItemIndex().size() : 0;
    }

    /**
     * The header flag is the view type. RecyclerView recycles holders per type, so header holders
     * and data-row holders are reused separately.
     */
    @Override
    public int getItemViewType(int position) {
        return table.getItemIndex().headerFlags[position];
    }

    /**
     * Fills the holder for one position. Headers are rebuilt every time. A data row reuses its
     * TableRowView when the holder already has one, and each cell is either updated or replaced.
     * Otherwise a whole new row is built.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View currentView;
        final int rowId;
        // Everything that reads the table happens inside this block, so it does not interleave
        // with other code holding the same lock.
        synchronized (table.getLock()) {
            final Registry table = this.table;
            RowHolder tableRow = ((RowHolder) holder);
            // After any bind, rowLayout holds exactly one child, the previous row. On a fresh
            // holder it is empty, and a new row is built below.
            View rowView = tableRow.rowLayout.getChildCount() > 0 ? tableRow.rowLayout.getChildAt(0) : null;


            ItemIndex index = table.getItemIndex();
            boolean header = index.headerFlags[position] == 1;

            // A header gets a fresh TableRow with one header cell and returns early. None of the
            // tagging, listeners, IME or highlight steps below apply to it.
            if (header) {
                TableRow row = new TableRow(context);

                row.addView(TableUtil.createHeaderCell(context, index, position));
                row.setTag(R.id.tag_table_row_group_header, true);
                tableRow.rowLayout.removeAllViews();
                tableRow.rowLayout.addView(row);
                return;
            }

            rowId = index.ids[position];

            boolean selected = rowId == table.getSelectedRow();


            // Color codes of visible cells are collected, skipping cells that throw
            // PositionException. ViewStyles.findMaxValue reduces them to one level, which picks
            // the theme color passed to every cell in this row.
            List<Byte> levels = new ArrayList<>();

            for (int column = 0; column < columnCount; ++column) {

                if (visibleColumns[column] > 0) {

                    try {
                        levels.add(table.getCellColorCode(rowId, column));
                    } catch (PositionException ex) {
                    }
                }
            }

            byte maxRiseLeve = ViewStyles.findMaxValue(levels);


            int color = ViewStyles.getThemeColor(maxRiseLeve);

            // Only a TableRowView can be updated in place. A fresh holder, or one that last showed
            // a header (a plain TableRow), goes to the build branch.
            if (rowView != null && rowView instanceof TableRowView) {

                TableRowView tableRowView = (TableRowView) rowView;
                tableRowView.updateSelection(selected);

                // Starts true and turns false at the first cell that is both visible and editable;
                // after that the check is skipped. It is stored on the focus view for
                // RowFocusListener.
                boolean tableUnfocusable = true;

                int viewId = 0;

                for (int column = 0; column < columnCount; ++column) {
                    if (visibleColumns[column] > 0) {

                        // viewId starts at 1 because child 0 is the focus view. For example,
                        // visibleColumns {1, 0, 1} maps columns 0 and 2 to children 1 and 2.
                        viewId++;

                        LinearLayout oldCell = (LinearLayout) tableRowView.getChildAt(viewId);
                        final View cellView;
                        TextView labelView;
                        // A cell is either the layout itself or a wrapper holding one layout. The
                        // field view is its first child and an optional label its second.
                        ViewGroup cellLayout = (oldCell.getChildCount() == 1 ?
                                (LinearLayout) oldCell.getChildAt(0) : oldCell);


                        cellView = cellLayout.getChildAt(0);

                        if (cellLayout.getChildCount() > 1) {
                            labelView = (TextView) cellLayout.getChildAt(1);
                        } else {
                            labelView = null;
                        }

                        // These tags come from the previous bind. The first four may be missing
                        // and are null-checked. tag_constraint and tag_editfield_readonly are
                        // unboxed directly, so every field view must carry them or the cast
                        // throws.
                        Boolean empty = (Boolean) cellView.getTag(R.id.tag_empty_cell);
                        Boolean isHighlighted = (Boolean) cellView.getTag(R.id.tag_highlighted_item);
                        Boolean isValid = (Boolean) cellView.getTag(R.id.tag_field_valid);
                        Boolean isFocused = (Boolean) cellView.getTag(R.id.tag_field_focused);
                        byte constraint = (byte) cellView.getTag(R.id.tag_constraint);
                        boolean isEditable = !(boolean) cellView.getTag(R.id.tag_editfield_readonly);

                        // These defaults stand when the table throws PositionException for this
                        // cell: not marked, constraint 0, not editable, no label.
                        boolean newMarked = false;
                        byte newConstraint = 0;
                        boolean newEditable = false;
                        String labelText = null;

                        try {
                            newMarked = table.isHighlighted(rowId, column);
                            newConstraint = table.getConstraint(rowId, column);
                            newEditable = table.isCellEditable(rowId, column);
                            labelText = table.getCellLabel(rowId, column);

                            if (tableUnfocusable) {
                                boolean visible = table.isCellVisible(rowId, column);
                                boolean cellEditable = table.isCellEditable(rowId, column);
                                tableUnfocusable = !(visible && cellEditable);
                            }
                        } catch (PositionException ex) {
                        }

                        // The cell is rebuilt when the old view was an empty placeholder, when it
                        // is or was highlighted, when it was focused, or when its constraint or
                        // editability changed. For example, a cell going from read-only to
                        // editable is rebuilt. Otherwise the existing view is updated in place.
                        boolean recreate = (empty != null && empty) || newMarked
                                || (isHighlighted != null && isHighlighted) || (isFocused != null && isFocused)
                                || constraint != newConstraint || isEditable != newEditable;


                        View view = null;
                        boolean updated = false;

                        if (recreate) {

                            cellLayout = TableUtil.createTableRow(context, editable, table, rowId, column, formatter, styles,
                                    cachedText,
                                    labelProvider,
                                    validator,
                                    color, visibleColumns, clickHandler, clickHandler, clickHandler);


                            view = cellLayout.getChildAt(0);
                            if (cellLayout.getChildCount() > 1) {
                                labelView = (ValueTextView) cellLayout.getChildAt(1);
                            } else {
                                labelView = null;
                            }

                        } else {

                            view = TableUtil.updateCellView(cellView, context, editable, table, rowId, column, formatter,
                                    styles, cachedText, labelProvider, validator, color);

                            if (view instanceof ValidatedEditText) {

                                ((ValidatedEditText) view).cancelValidation();
                            }


                            // An empty label is set to GONE so it takes no space. If reading the
                            // style throws PositionException, the label keeps its previous style.
                            if (labelView != null) {
                                labelView.setText(labelText);
                                labelView.setVisibility(StringUtils2.isEmpty(labelText) ? View.GONE : View.VISIBLE);

                                try {
                                    Point2 style = table.getValueInfoStyle(rowId, column);
                                    ViewStyles.applyTextStyleWithGravity(labelView, style, table.getLabelPosition(rowId, column), style.color);

                                } catch (PositionException ignored) {

                                }

                            }

                            // An updated cell stays in the row; only rebuilt cells are swapped in
                            // below.
                            updated = true;
                        }

                        if (AnswerTypes.hasLabel(newConstraint)
                                && view != null
                                && labelView != null) {
                            TableUtil.updateLabelVisibility((TextView) view, labelView);
                        }

                        // Any existing entry for the key is kept, so the first invalid text cached
                        // for a cell is not overwritten here.
                        if (view instanceof ValidatedEditText && !((ValidatedEditText) view).valid) {

                            String key = TableUtil.cellKey(rowId, column);
                            String cachedValue = cachedText.containsKey(key) ?
                                    cachedText.get(key) : null;

                            if (cachedValue == null) {
                                cachedText.put(key, ((ValidatedEditText) view).getText().toString());
                            }
                        }

                        // Runs for both rebuilt and updated cells, so the position tags always
                        // match the row id now shown.
                        TableUtil.tagCellPosition(cellLayout, rowId, column);

                        // The rebuilt cell replaces the old child at the same index, which keeps
                        // the column order.
                        if (!updated) {
                            tableRowView.removeViewAt(viewId);
                            tableRowView.addView(cellLayout, viewId);
                        }

                        if (view != null) {
                            view.setTag(R.id.tag_table_row_idx, new Integer(rowId));
                        }

                        if (labelView != null) {
                            labelView.setTag(R.id.tag_table_row_idx, new Integer(rowId));
                            TableUtil.tagCellPosition(labelView, rowId, column);

                        }

                    }
                }


                // Child 0 is the focus view added when this row was first built. Its tags are
                // refreshed because the holder may now show a different row id.
                View focusView = tableRowView.getChildAt(0);
                focusView.setTag(R.id.tag_table_row_idx, rowId);
                focusView.setTag(R.id.tag_table_row_no_focusable_items, tableUnfocusable);

                currentView = tableRowView;

            } else {

                // The cast to TableRowView below requires createPaddedRow to return one.
                rowView = TableUtil.createPaddedRow(context, index, position, selected, table.getStyle().getStartX());

                // Zero width and zero weight give the focus view no horizontal space; it only
                // holds focus for the row.
                TableRow.LayoutParams params = new TableRow.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 0f);

                params.setMargins(0, margin, 0, margin);

                View focusView = new View(context);

                focusView.setLayoutParams(params);
                focusView.setTag(R.id.tag_field_dummy, true);
                focusView.setTag(R.id.tag_table_row_idx, rowId);

                // Unless the table type is display-only, the focus view can take focus even in
                // touch mode. The selected row claims focus at once, which makes RowFocusListener
                // report it to clickHandler.
                if (!AnswerTypes.isDisplayOnly(table.getType())) {
                    focusView.setFocusable(true);
                    focusView.setFocusableInTouchMode(true);

                    if (selected) {
                        focusView.requestFocus();
                    }
                    focusView.setOnFocusChangeListener(new RowFocusListener(this));
                } else {
                    focusView.setFocusable(false);
                    focusView.setFocusableInTouchMode(false);
                }

                ((TableRowView) rowView).addView(focusView);

                // Same rule as in the update branch: true until a cell is both visible and
                // editable.
                boolean tableUnfocusable = true;

                for (int column = 0; column < columnCount; ++column) {

                    if (visibleColumns[column] > 0) {

                        ViewGroup child = TableUtil.createTableRow(context, editable, table, rowId, column, formatter, styles,
                                cachedText,
                                labelProvider,
                                validator,
                                color, visibleColumns, clickHandler, clickHandler, clickHandler);

                        try {
                            byte con = table.getConstraint(rowId, column);

                            // Label visibility is adjusted only when the constraint has a label
                            // and the cell actually holds a second child.
                            if (AnswerTypes.hasLabel(con) &&
                                    child.getChildCount() > 1) {
                                TableUtil.updateLabelVisibility((TextView) child.getChildAt(0),
                                        (TextView) child.getChildAt(1));
                            }

                            if (tableUnfocusable) {

                                boolean visible = table.isCellVisible(rowId, column);
                                boolean cellEditable = table.isCellEditable(rowId, column);
                                tableUnfocusable = !(visible && cellEditable);
                            }

                        } catch (PositionException ignored) {
                        }

                        ((TableRowView) rowView).addView(child);
                    }
                }
                focusView.setTag(R.id.tag_table_row_no_focusable_items, tableUnfocusable);

                currentView = rowView;
            }

            // The untagged slot holds a DataPosition with row id and adapter position. The keyed
            // slot holds just the row id.
            currentView.setTag(new DataPosition(rowId, position));
            currentView.setTag(R.id.tag_table_row_idx, new Integer(rowId));

            currentView.setOnClickListener(clickHandler);
            currentView.setOnLongClickListener(clickHandler);

            LinearLayout row;


            // On the last position, children are walked from the right. The first focusable input
            // found, an EditText or a stepper's text field, gets Done and every other input gets
            // Next, so the keyboard steps through the fields and ends on that one. On other rows
            // only plain EditTexts are set to Next, and stepper fields keep their current action.
            if (position == table.getItemIndex().size() - 1) {
                row = (TableRowView) currentView;
                boolean firstInputFound = false;

                for (int column = row.getChildCount() - 1; column >= 0; column--) {
                    View child = row.getChildAt(column);

                    if (child instanceof ViewGroup) {

                        View cell = ((ViewGroup) child).getChildAt(0);

                        if (cell instanceof EditText) {
                            EditText input = (EditText) cell;

                            if (input.isFocusable() && !firstInputFound) {
                                ViewStyles.setImeAction(input, EditorInfo.IME_ACTION_DONE);
                                firstInputFound = true;
                            } else {
                                ViewStyles.setImeAction(input, EditorInfo.IME_ACTION_NEXT);
                            }
                        } else if (cell instanceof StepperField) {
                            if (((StepperField) cell).getStepperEditText() != null) {
                                AutoCompleteTextView input = ((StepperField) cell).getStepperEditText();

                                if (input.isFocusable() && !firstInputFound) {
                                    ViewStyles.setImeAction(input, EditorInfo.IME_ACTION_DONE);
                                    firstInputFound = true;
                                } else {
                                    ViewStyles.setImeAction(input, EditorInfo.IME_ACTION_NEXT);
                                }
                            }
                        }
                    }
                }
            } else {
                row = (TableRowView) currentView;

                for (int column = row.getChildCount() - 1; column >= 0; column--) {
                    View child = row.getChildAt(column);

                    if (child instanceof ViewGroup) {

                        View cell = ((ViewGroup) child).getChildAt(0);

                        if (cell instanceof EditText) {
                            ViewStyles.setImeAction((EditText) cell, EditorInfo.IME_ACTION_NEXT);
                        }

                    }
                }
            }

            // Highlight state comes from the index for this position. updateSelection is rerun
            // with the current selection so the background reflects both.
            if (currentView instanceof TableRowView) {
                final TableRowView tableRowView = (TableRowView) currentView;

                boolean highlight = index.isVisible(position);
                int highlightColor = index.getColor(position);

                tableRowView.highlightEnabled = highlight;
                tableRowView.highlightColor = highlightColor;
                tableRowView.updateSelection(tableRowView.isSelected());
            }

            // The finished row replaces what the holder showed. In the update branch this removes
            // and re-adds the same view.
            tableRow.rowLayout.removeAllViews();
            tableRow.rowLayout.addView(currentView);

        }


    }


    /**
     * Every holder inflates the same layout whatever the view type; onBindViewHolder supplies the
     * content.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.table_list_row_layout, parent, false);

        return new RowHolder(view);
    }

    /**
     * Wraps the container that onBindViewHolder fills with exactly one row view per bind.
     */
    public class RowHolder extends RecyclerView.ViewHolder {

        public LinearLayout rowLayout;

        public RowHolder(View view) {
            super(view);
            rowLayout = view.findViewById(R.id.tableRowLayout);
        }
    }
}
