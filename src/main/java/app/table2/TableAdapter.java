/*
 * Feeds a RecyclerView with the records of a Table in the order given by a RowSortIndex. Each
 * holder owns a LinearLayout that hosts exactly one TableRowView, and each visible column becomes
 * a child cell of that row. onBindViewHolder maps the adapter position through
 * sortedOriginalIndexes, then either builds a new row or reuses the bound row's cells where their
 * recorded type still matches. Each row is tagged with a DataPosition, so a tap on it can be
 * traced back to the original record. That tap is reported through rowClickListener, which the
 * click handler treats as a TableView, so it must be set before rows are clicked.
 */
package app.table2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.dispatch.StartupDelegate;
import app.list.PreparedFlags;
import app.list.PreparedSynevelFlags;
import app.list.ValueStore;
import app.model4.RowSortIndex;
import app.style.Point2;
import app.style.StyleState;
import app.table.Table;
import app.table3.DataPosition;
import app.table3.TableRowView;
import app.table3.TableUtil;
import app.ui.form.ColoredLabelView;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui2.StyleDrawables;
import app.ui2.TextMetrics;
import app.util2.ValueUtils;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;

import ui.valueview.ValueTextView;

/**
 * Works with one view type only, so any holder can be rebound to any position.
 */
public class TableAdapter extends RecyclerView.Adapter {

    public final Context m_context;
    public final Table form;
    public final RowSortIndex model;

    /**
     * Each column index's layout weight. A value of zero or less hides the column, and the array
     * needs at least columnCount entries.
     */
    public int[] columnWidths;
    /**
     * Style level of the form, handed to every new TableRowView.
     */
    public final int color;

    /**
     * Must hold a TableView by the time a row is tapped, because the row click handler casts it
     * and reads its resources and dataModel.
     */
    public RowClickListener rowClickListener = null;

    /**
     * One dp in pixels, used as the top, right and bottom margin of each cell. The left margin is
     * 0, so neighbouring cells are separated by a single margin.
     */
    public final int cellMargin;
    /**
     * Read once in the constructor. Bindings use this count even if the table's index count
     * changes later.
     */
    public final int columnCount;

    public TableAdapter(final Context context, final Table form, final RowSortIndex model,
                        final TableView tableView, final int[] width, final StartupDelegate sd) {
        this.m_context = context;
        this.form = form;
        columnCount = form.getIndexCount();
        this.model = model;
        ViewStyles.createFilledRoundRectDrawable(form.getStyle().getLevel());
        color = form.getStyle().getLevel();
        columnWidths = width;
        cellMargin = (int) ScreenUtils.dpToPx(1.0F);
    }

    /**
     * Holds the row container from table_list_row_layout. The TableRowView itself is added to it
     * later by onBindViewHolder.
     */
    public class TableRowHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowLayout;
        public TableRowHolder(View v) {
            super(v);
            rowLayout = v.findViewById(R.id.tableRowLayout);

            // Set click listener for selecting rows.
            rowLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    final LinearLayout rowLayout = (LinearLayout) v;
                    // The container is empty until the holder has been bound, and in that case the
                    // tap is ignored.
                    if (rowLayout.getChildCount() > 0) {
                        // use the actual row instead of "v", no matter where user clicked
                        final TableView tableView = (TableView) rowClickListener;
                        final View row = rowLayout.getChildAt(0);
                        if (row instanceof TableRowView) {
                            final TableRowView rowView = (TableRowView) row;
                            rowView.updateSelection(true);
                            // dataIdx is the original record index stored by onBindViewHolder, so
                            // the selection names the record, not its sorted position.
                            final int index = ((DataPosition) rowView.getTag()).dataIdx;
                            tableView.resources.onItemSelected(rowView.getId(),
                                    tableView.dataModel.getCell(index));
                        }
                    }
                }
            });

            // Gives the container a state-dependent background made from a transparent colour and
            // the form's style level.
            final StateListDrawable drawable = StyleDrawables.createButtonBackground(
                    R.color.transparent, form.getStyle().getLevel(), true);
            rowLayout.setBackground(drawable);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inf = LayoutInflater.from(parent.getContext());
        // Passes attachToRoot as false because the RecyclerView attaches the holder view itself.
        final View rowView = inf.inflate(R.layout.table_list_row_layout, parent, false);
        return new TableRowHolder(rowView);
    }

    /**
     * Binds a record to the holder's row. The row and its cells are reused where the cell type
     * still fits, otherwise they are created anew.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        TableRowHolder rowHolder = (TableRowHolder) holder;
        View convertView = null;

        // Reuse the row already held by this holder
        if (rowHolder.rowLayout.getChildCount() > 0) {
            convertView = rowHolder.rowLayout.getChildAt(0);
        }
        Log.i("movii", "convertView = " + convertView);

        // Map the sorted position to the original record index
        int i = model.sortedOriginalIndexes[position];

        // Get the record we need to view
        final ValueStore cells = form.getRecord(i);

        final View view;
        if (convertView == null) {
            // Create row layout, as there is no row to be reused
            view = new TableRowView(m_context, false, color, false, -1, true);

            // Create the views for all visible columns of the record
            for (int j = 0; j < columnCount; j++) {
                final PreparedSynevelFlags queryField = form.getIndexEntry(j);
                // Hidden columns get no child view. The reuse branch skips the same columns, so
                // child indexes line up with visible columns only.
                if (columnWidths[j] > 0) {
                    final View view2 = CellViewFactory.createCellView(m_context,
                            form, cells, queryField);
                    // Cells are made non-interactive so that taps fall through to the rowLayout
                    // click listener.
                    view2.setClickable(false);
                    view2.setFocusable(false);
                    view2.setFocusableInTouchMode(false);

                    // A width of 0 combined with the column's weight shares the row width among
                    // visible columns in proportion to columnWidths.
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,
                            ViewGroup.LayoutParams.MATCH_PARENT, columnWidths[j]);
                    layoutParams.setMargins(0, cellMargin, cellMargin, cellMargin);
                    view2.setLayoutParams(layoutParams);
                    ((TableRowView) view).addView(view2);
                }
            }
        } else {
            // Obtain row contents
            view = convertView;
            ViewGroup g = ((TableRowView) convertView);

            // Loop and test, if we can just replace the fields
            int k = 0;
            for (int j = 0; j < columnCount; j++) {
                final PreparedSynevelFlags queryField = form.getIndexEntry(j);
                final PreparedFlags flags = queryField.flags;
                if (columnWidths[j] > 0) {
                    View view2 = g.getChildAt(k);
                    // These tags are null on cells where they were never set, so each one is
                    // checked for null before it is tested.
                    final Boolean isSelectionCell = (Boolean) view2.getTag(R.id.tag_empty_cell);
                    final Boolean isHighlightedCell =
                            (Boolean) view2.getTag(R.id.tag_highlighted_item);
                    final Boolean isFieldValid =
                            (Boolean) view2.getTag(R.id.tag_field_valid);
                    final Boolean isFieldFocused =
                            (Boolean) view2.getTag(R.id.tag_field_focused);
                    // A cell marked as selection, highlighted, invalid or focused is never updated
                    // in place. A fresh cell is built from the record instead.
                    if ((isSelectionCell != null && isSelectionCell)
                            || (isHighlightedCell != null && isHighlightedCell)
                            || (isFieldValid != null && !isFieldValid)
                            || (isFieldFocused != null && isFieldFocused)
                    ) {
                        // Cells in a special state are always created anew
                        view2 = CellViewFactory.createCellView(m_context,
                                form, cells, queryField);
                        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,
                                ViewGroup.LayoutParams.MATCH_PARENT, columnWidths[j]);
                        layoutParams.setMargins(0, cellMargin, cellMargin, cellMargin);
                        view2.setLayoutParams(layoutParams);
                    } else if (!((Byte) view2.getTag(R.id.tag_constraint)).equals(flags.type)) {
                        // (Re)Create the view, because we can't reuse it (constraint type mismatch)
                        view2 = CellViewFactory.createCellView(m_context,
                                form, cells, queryField);
                        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0,
                                ViewGroup.LayoutParams.MATCH_PARENT, columnWidths[j]);
                        layoutParams.setMargins(0, cellMargin, cellMargin, cellMargin);
                        view2.setLayoutParams(layoutParams);
                    } else {
                        // The cell has a matching type and is updated in place
                        final Byte constraint = (Byte) view2.getTag(R.id.tag_constraint);
                        final Point2 textStyle = form.getIndexType();
                        final byte alignment = flags.alignment;
                        final byte type = flags.type;
                        final boolean multiLine = flags.multiline;
                        final StyleState style = form.getStyle();
                        // Reached only when the recorded constraint equals the column type. Type
                        // 12 takes the image path, 19 the coloured label path, and every other
                        // type the text path.
                        if (type != 12) {
                            if (type != 19) {
                                // Plain text cell; only text-like cells are reused
                                ValueTextView label;
                                // The existing view is reused as a ValueTextView only when its
                                // constraint is one of the listed values. Otherwise a new label
                                // replaces it.
                                if (constraint != 8 && constraint != 15 && constraint != 16
                                        && constraint != 36 && constraint != 25 && constraint != 26
                                        && constraint != 27) {
                                    label = new ValueTextView(m_context);
                                    label.setMinimumHeight(TextMetrics.bodyLineHeight);
                                } else {
                                    label = (ValueTextView) view2;
                                }
                                ViewStyles.applyTextStyleWithGravity(label, textStyle, alignment,
                                        textStyle.color);
                                // Builds the cell text from the record using the column's type and
                                // display format.
                                label.setText(ValueUtils.formatDateLabel(cells, flags, type, null,
                                        flags.displayFormat));
                                // Single-line columns are cut to one line ending in an ellipsis.
                                // Multi-line columns are left unchanged here.
                                if (!multiLine) {
                                    label.setLines(1);
                                    label.setEllipsize(TextUtils.TruncateAt.END);
                                }
                                // Adds 5 dp of horizontal padding while keeping the existing
                                // vertical padding.
                                int padding = (int) ScreenUtils.dpToPx(5.0F);
                                label.setPadding(padding, label.getPaddingTop(), padding,
                                        label.getPaddingBottom());
                                view2 = label;
                            } else {
                                ColoredLabelView valueView;
                                // Reuses the existing view only when it was created as a coloured
                                // label cell (constraint 19).
                                if (constraint == 19) {
                                    valueView = (ColoredLabelView) view2;
                                } else {
                                    valueView = new ColoredLabelView(m_context);
                                    valueView.setMinimumHeight(TextMetrics.bodyLineHeight);
                                }
                                // Fills the label from the status stored in the record under this
                                // column's name.
                                valueView.setup(m_context, textStyle, alignment,
                                        cells.getStatus(flags.name), style);
                                if (!multiLine) {
                                    valueView.getTextItemTextView().setHorizontallyScrolling(true);
                                    valueView.getTextItemTextView().setLines(1);
                                    valueView.getTextItemTextView().setEllipsize(TextUtils.TruncateAt.END);
                                }
                                view2 = valueView;
                            }
                        } else {
                            // Image cell
                            LinearLayout imageLayout;
                            ImageView imageView;
                            // Reuses the layout only when it is a LinearLayout created for an
                            // image column, and takes its first child as the ImageView.
                            if (view2 instanceof LinearLayout && constraint == 12) {
                                imageLayout = (LinearLayout) view2;
                                imageView = (ImageView) imageLayout.getChildAt(0);
                            } else {
                                imageLayout = new LinearLayout(m_context);
                                imageView = new ImageView(m_context);
                                imageLayout.addView(imageView);
                            }
                            Bitmap bitmap = null;
                            // If reading or casting the item fails, bitmap stays null and
                            // setImageBitmap(null) leaves the cell without an image.
                            try {
                                bitmap = (Bitmap) cells.getItem(flags.name);
                            } catch (Exception e) {
                                // no image is shown
                            }
                            imageView.setImageBitmap(bitmap);
                            imageLayout.setFocusable(false);
                            // Alignment 1 places the image on the right, 2 centres it, and any
                            // other value keeps it on the left, always centred vertically.
                            switch (alignment) {
                                case 1:
                                    imageLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                                    break;
                                case 2:
                                    imageLayout.setGravity(Gravity.CENTER);
                                    break;
                                default:
                                    imageLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                    break;
                            }
                            view2 = imageLayout;
                        }
                        TableUtil.styleCell(view2, false, false, true, type);
                        // Applies the 5 dp horizontal padding again to any plain TextView that
                        // comes out of styleCell, but not to an EditText.
                        if (view2 instanceof TextView && !(view2 instanceof EditText)) {
                            final TextView textView = (TextView) view2;
                            int padding = (int) ScreenUtils.dpToPx(5.0F);
                            textView.setPadding(padding, textView.getPaddingTop(), padding,
                                    textView.getPaddingBottom());
                        }
                        if (view2 instanceof ValidatedEditText) {
                            ((ValidatedEditText) view2).validate2(true);
                        }
                    }
                    // Applied on every path, reused or new, so that no cell takes taps or focus
                    // away from the row.
                    view2.setClickable(false);
                    view2.setFocusable(false);
                    view2.setFocusableInTouchMode(false);
                    // View does not override equals, so this is an identity check. The child at k
                    // is swapped only when a different view was produced.
                    if (!view2.equals(g.getChildAt(k))) {
                        ((TableRowView) view).removeViewAt(k);
                        ((TableRowView) view).addView(view2, k);
                    }
                    // Incremented only inside the visible-column branch, which keeps k equal to
                    // the child index of the next visible cell.
                    k++;
                }
            }
        }

        // Tag our view, so that we receive the original datamodel index again when clicking it.
        DataPosition pos = new DataPosition(i, position);
        // Overwrites any older tag, so a reused row always reports the record it currently shows.
        view.setTag(pos);

        // Clears the container and adds the row again, whether new or reused, so it always holds
        // exactly one child.
        rowHolder.rowLayout.removeAllViews();
        rowHolder.rowLayout.addView(view);
    }

    @Override
    public int getItemCount() {
        // The number of items equals the length of the sort mapping, so each sorted entry becomes
        // one row.
        return model.sortedOriginalIndexes.length;
    }

    // Click listener of the rows
    public interface RowClickListener {
    }
}
