/*
 * Builds the cell views of the table screens from a Registry model, binds model or pending values
 * into views that are reused, and moves focus between cells. Every value view gets a Coordinate as
 * its plain tag through tagCellPosition; findCell, findTagged, moveFocus and bindRow rely on that
 * tag to locate cells, and the keyed tags of applyCellTags sit beside it. Cell reads all the facts
 * about one position from the model at once, and each builder or binder makes its own Cell. Values
 * typed but not yet taken live in a Hashtable keyed by cellKey and win over the model's value in
 * createValueView and updateCellView.
 */
package app.table3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.datepicker.BaseDateField;
import app.dispatch.StartupDelegate;
import app.model4.ItemIndex;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;
import app.ui.form.StepperItem;
import app.ui.item.MultiTextItem;
import app.ui.util.ViewStyles;
import app.ui2.TextMetrics;
import app.ui3.ChoiceListener;
import app.ui3.Refreshable;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.table.widget.TableEditText;
import config.AnswerTypes;
import lorvemex.Registry;
import options.OptionItem;
import searchfield.DateEditText;
import searchfield.DropdownEditText;
import searchfield.SearchField;
import ui.tablefield.CheckableField;
import ui.tablefield.DateField;
import ui.tablefield.PickerButton;
import ui.tablefield.StepperField;
import ui.valueview.ValueTextView;

import java.util.Date;
import java.util.Hashtable;

/**
 * Builds, binds and tags the cells of the table screens. A cell's view carries a Coordinate tag
 * (row and column in the model); values not yet taken are kept under cellKey(row, column).
 */
public final class TableUtil {

    /** Constraint of a stepper cell: a number between the cell's minimum and maximum. */
    public static final byte STEPPER = 21;

    private TableUtil() {
    }

    /**
     * The key of a pending value is the row, a colon and the column: row 4 and column 2 give
     * "4:2", and parseCellIndex reads it back.
     */
    public static String cellKey(int row, int column) {
        return row + ":" + column;
    }

    /** The row (or, with row false, the column) that a cellKey names. */
    public static int parseCellIndex(String key, boolean row) {
        // Expects a key in cellKey's form: "4:2" gives 4 for the row and 2 for the column; a part
        // that is not a number throws NumberFormatException.
        int split = key.indexOf(':');
        return Integer.parseInt(row ? key.substring(0, split) : key.substring(split + 1));
    }

    public static int parseCellColumn(String key) {
        return parseCellIndex(key, false);
    }

    /**
     * Uses the view's plain tag, so it replaces any earlier plain tag; the keyed tags set by
     * applyCellTags are stored apart and stay.
     */
    public static void tagCellPosition(View view, int row, int column) {
        view.setTag(new Coordinate(row, column));
    }

    public static boolean hasCellTag(View view) {
        // bindRow uses this to tell a tagged value view from the untagged wrapper that
        // createTableRow puts around it.
        return view.getTag() instanceof Coordinate;
    }

    /** The state tags that tell the adapters whether a cell may be reused. */
    public static void applyCellTags(View view, boolean empty, boolean highlighted, boolean valid, byte constraint) {
        // Each value is boxed into its own keyed tag, so readers must cast it back to Boolean or
        // Byte.
        view.setTag(R.id.tag_empty_cell, empty);
        view.setTag(R.id.tag_highlighted_item, highlighted);
        view.setTag(R.id.tag_field_valid, valid);
        view.setTag(R.id.tag_constraint, constraint);
    }

    public static void styleCell(View view, boolean empty, boolean highlighted, boolean valid, byte constraint) {
        // Only sets the state tags; no visual style is applied here.
        applyCellTags(view, empty, highlighted, valid, constraint);
    }

    /**
     * Moves the focus from a cell to the next focusable cell of its row, else to the first one of
     * a later row, in the views below the nearest container that holds such cells. Returns false
     * when there is none; the listener is told that the cell was left.
     */
    public static boolean focusNextCell(View view, Coordinate from, RowActionListener listener) {
        // The search starts at the window's root view, so it covers every tagged cell in the
        // hierarchy, not only the cells of this row's container.
        View root = view.getRootView();
        View next = findCell(root, from, true);
        // The listener hears that the cell was left before focus moves, even when no next cell
        // exists; a view that is not a TextView reports null text.
        if (listener != null) {
            listener.onFieldFocusChanged(view, view instanceof TextView ? ((TextView) view).getText().toString() : null);
        }
        if (next != null) {
            // requestFocus may refuse, and then false comes back just as when no cell was found.
            return next.requestFocus();
        }
        return false;
    }

    /**
     * The cell after (or before) the given one: the nearest in reading order among the focusable
     * views tagged with a Coordinate.
     */
    public static View findCell(View root, Coordinate from, boolean forward) {
        // A one-slot array lets the recursive walk carry the best view found so far.
        View[] best = new View[1];
        findCell(root, from, forward, best);
        return best[0];
    }

    private static void findCell(View view, Coordinate from, boolean forward, View[] best) {
        Object tag = view.getTag();
        // Only visible, enabled and focusable views tagged with a Coordinate count as candidates,
        // but the walk still descends into every view.
        if (tag instanceof Coordinate && view.isFocusable() && view.isEnabled() && view.getVisibility() == View.VISIBLE) {
            Coordinate c = (Coordinate) tag;
            int order = compare(c, from);
            // Forward keeps the smallest position after from, and backward keeps the largest
            // before it. Example: from (2,1) going forward among (2,3), (3,0) and (2,2), the walk
            // keeps (2,2). When a candidate ties with the best, the one met first in the
            // depth-first walk stays.
            if (forward ? order > 0 : order < 0) {
                Coordinate b = best[0] == null ? null : (Coordinate) best[0].getTag();
                if (b == null || (forward ? compare(c, b) < 0 : compare(c, b) > 0)) {
                    best[0] = view;
                }
            }
        }
        // Recurses through all children, so the whole tree is searched even after a candidate is
        // found.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                findCell(group.getChildAt(i), from, forward, best);
            }
        }
    }

    private static int compare(Coordinate a, Coordinate b) {
        // Compares the row first and then the column, so (1,9) comes before (2,0).
        return a.row != b.row ? (a.row < b.row ? -1 : 1) : Integer.compare(a.column, b.column);
    }

    /**
     * Moves the focus one cell up (or down): in the list, to the cell of the same column in the
     * row above; in the detail form (not in edit mode), to the previous field of the selected row.
     */
    public static void moveFocus(boolean editMode, boolean up, ViewGroup rows, View current, MultiTextItem[] cells,
                                 Registry model, int selectedRow) {
        // Works only from a view tagged with a Coordinate; anything else leaves focus where it is.
        if (current == null || !(current.getTag() instanceof Coordinate)) {
            return;
        }
        Coordinate at = (Coordinate) current.getTag();
        View target = null;
        // In the detail form, the neighbour is the entry before or after the one that holds
        // current in cells; at the first or last entry, or when the neighbour is null, focus does
        // not move.
        if (!editMode && cells != null) {
            for (int i = 0; i < cells.length; i++) {
                if (cells[i] != null && cells[i].valueView == current) {
                    int j = up ? i - 1 : i + 1;
                    if (j >= 0 && j < cells.length && cells[j] != null) {
                        target = cells[j].valueView;
                    }
                    break;
                }
            }
        } else if (rows != null && model != null) {
            // In the list, rows follow the ItemIndex order, not their row numbers. Example: with
            // ids {7, 3, 9} and the current row 3, the position is 1; moving up goes to position
            // 0, so the cell of row 7 in the same column gets focus. A row missing from the index
            // gives a position below 0, and focus does not move.
            int position = model.getItemIndex().indexOf(at.row);
            int nextPosition = up ? position - 1 : position + 1;
            if (position >= 0 && nextPosition >= 0 && nextPosition < model.getItemIndex().size()) {
                Coordinate wanted = new Coordinate(model.getItemIndex().ids[nextPosition], at.column);
                // findTagged searches only the given rows container, so a row that is not laid out
                // there gives no target.
                target = findTagged(rows, wanted);
            }
        }
        if (target != null) {
            target.requestFocus();
        }
    }

    public static View findTagged(View view, Coordinate wanted) {
        // Returns the first match in depth-first order; a matching view that is not focusable is
        // skipped and its children are searched.
        if (wanted.equals(view.getTag()) && view.isFocusable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTagged(group.getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text that the cell's view holds now (a stepper's or a date field's value, a check box's "X", a field's text). */
    public static String readCellValue(Registry model, View view, int row, int column) {
        // Checked from the most specific view kinds down to TextView; the model's value is read
        // only when the view is none of these.
        if (view instanceof StepperItem) {
            return ((StepperItem) view).getValue();
        }
        if (view instanceof BaseDateField) {
            return ((BaseDateField) view).getDateAsString();
        }
        if (view instanceof CheckableField) {
            return view.isSelected() ? "X" : "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        // Cell turns a position that the model cannot read into an empty value.
        return new Cell(model, row, column).value;
    }

    /** A value's label shows only while it has text. */
    public static void updateLabelVisibility(TextView value, TextView label) {
        // Only the label's own text decides; GONE rather than INVISIBLE means an empty label takes
        // no room.
        label.setVisibility(StringUtils2.isEmpty(label.getText().toString()) ? View.GONE : View.VISIBLE);
    }

    /** Gives both views the height of the taller one. */
    public static void syncRowHeights(View first, View second) {
        // Works on minimum heights only: 40 and 56 make both 56, and the measured heights are not
        // consulted.
        int height = Math.max(first.getMinimumHeight(), second.getMinimumHeight());
        first.setMinimumHeight(height);
        second.setMinimumHeight(height);
    }

    public static void bindHeaderText(TextView view, Registry model, int column) {
        view.setText(model.getColumnTitle(column));
        // Without a header style the view keeps whatever text style it already had, which matters
        // when a view is reused.
        Point2 style = model.getHeaderStyle(column);
        if (style != null) {
            ViewStyles.applyTextStyleWithGravity(view, style, model.getHeaderAlignment(column), style.color);
        }
    }

    /** The column's hint, shown under its title; hidden when there is none. */
    public static void bindSubText(TextView view, Registry model, int column) {
        String hint = model.getFilterHint(column);
        view.setText(hint);
        view.setVisibility(StringUtils2.isEmpty(hint) ? View.GONE : View.VISIBLE);
    }

    /** The cell's info text, shown beside its value; hidden when there is none. */
    public static void bindTextCell(TextView view, Registry model, int row, int column) {
        // The info style and the alignment come from the same Cell read; with no info style, the
        // view keeps its earlier style.
        Cell cell = new Cell(model, row, column);
        view.setText(cell.info);
        if (cell.infoStyle != null) {
            ViewStyles.applyTextStyleWithGravity(view, cell.infoStyle, cell.alignment, cell.infoStyle.color);
        }
        view.setVisibility(StringUtils2.isEmpty(cell.info) ? View.GONE : View.VISIBLE);
    }

    /** Shows the model's value of the cell in the cell container of the list. */
    public static void bindRow(ViewGroup cell, Registry model, int row, int column, StartupDelegate eventSink,
                               ScreenCallback tracker) {
        if (cell == null) {
            return;
        }
        // One Cell read serves every child of the container, and only the model's value is used
        // here; pending values are not consulted, unlike in updateCellView.
        Cell values = new Cell(model, row, column);
        for (int i = 0; i < cell.getChildCount(); i++) {
            View child = cell.getChildAt(i);
            // The children are the ones createTableRow builds: either a value view and a
            // PickerButton label, or a single untagged wrapper whose first child is the value
            // view. The label gets the cell's label, and the value views get its value.
            if (child instanceof PickerButton) {
                ((PickerButton) child).setText(values.label);
            } else if (!hasCellTag(child) && child instanceof ViewGroup && ((ViewGroup) child).getChildCount() > 0) {
                bindValue(((ViewGroup) child).getChildAt(0), values.value, eventSink, model, row, column);
            } else {
                bindValue(child, values.value, eventSink, model, row, column);
            }
        }
    }

    /** Shows the model's value of the cell in its field of the detail form. */
    public static void bindRowCells(MultiTextItem item, Registry model, int row, int column, StartupDelegate eventSink,
                                    ScreenCallback tracker) {
        if (item != null) {
            // Only item.valueView is bound.
            bindValue(item.valueView, new Cell(model, row, column).value, eventSink, model, row, column);
        }
    }

    private static void bindValue(View view, String value, StartupDelegate eventSink, Registry model, int row, int column) {
        // Dispatches on the view kind, the same kinds that createValueView builds; a view of any
        // other kind is left unchanged.
        if (view instanceof CheckableField) {
            ((CheckableField) view).checkBox.setSelected("X".equals(value));
        } else if (view instanceof BaseDateField) {
            // a date or time shows in the field's own format
            BaseDateField field = (BaseDateField) view;
            // When the value is empty or parseDateByType gives null, dateSet is false and the text
            // is cleared.
            Date date = StringUtils2.isEmpty(value) ? null : ValueUtils.parseDateByType(value, field.dateType, eventSink);
            field.dateSet = date != null;
            if (date != null) {
                field.calendar.setTime(date);
                field.updateText();
            } else {
                field.setText("");
            }
        } else if (view instanceof StepperItem) {
            // A stepper without an edit text keeps its old value.
            TextView text = ((StepperItem) view).getStepperEditText();
            if (text != null) {
                text.setText(value);
            }
        } else if (view instanceof TextView) {
            ((TextView) view).setText(shownText(model, row, column, value));
        }
    }

    /** The text that a cell shows for a value: a choice's item label for its key, else the value. */
    private static String shownText(Registry model, int row, int column, String value) {
        try {
            // A null value never matches, because equals is called on the option's key. A model
            // that throws for this position, including a null option array, makes the value itself
            // show. Example: with the option ("A", "Apple"), the value "A" shows "Apple".
            for (OptionItem option : model.getOptions(row, column)) {
                if (option.key != null && option.key.equals(value)) {
                    return option.label;
                }
            }
        } catch (Exception e) {
            // a position that the model does not know shows the value
        }
        return value;
    }

    /** The field of a cell in the detail form. */
    public static View createCellView(Context context, boolean tablet, Registry model, int row, int column,
                                      StartupDelegate eventSink, ScreenCallback tracker, ChoiceListener valueListener,
                                      Refreshable navigator, TextView.OnEditorActionListener editorListener,
                                      View.OnClickListener clickListener) {
        // No pending table is passed, so the detail form always shows the model's value.
        View view = createValueView(context, tablet, model, row, column, eventSink, tracker, null, valueListener, navigator,
                TextMetrics.bodyLineHeight);
        // Every TextView-based field gets the editor listener; only pickers and plain value views
        // take clicks.
        if (view instanceof TextView) {
            ((TextView) view).setOnEditorActionListener(editorListener);
        }
        if (view instanceof PickerButton || view instanceof ValueTextView) {
            view.setOnClickListener(clickListener);
        }
        // Tagged after building, so the Coordinate replaces any plain tag set while the field was
        // built.
        tagCellPosition(view, row, column);
        return view;
    }

    /**
     * The value view of a cell by its constraint: a stepper, an edit field for text and numbers
     * that may be edited, a date field for dates and times, a check box ("X" when selected), else a
     * text view (a choice shows its item's label). A value still pending for the
     * cell is shown instead of the model's.
     */
    public static View createValueView(Context context, boolean tablet, Registry model, int row, int column,
                                       StartupDelegate eventSink, ScreenCallback tracker, Hashtable<String, String> pending,
                                       ChoiceListener valueListener, Refreshable navigator, int lineHeight) {
        Cell cell = new Cell(model, row, column);
        byte constraint = cell.constraint;
        boolean editable = cell.editable;
        // A pending value under "row:column" wins over the model's value, so a value typed but not
        // taken survives the view being rebuilt.
        String value = pending != null && pending.containsKey(cellKey(row, column)) ? pending.get(cellKey(row, column))
                : cell.value;
        // A model without a text style falls back to Point2.DEFAULT, so style is never null below.
        Point2 style = model.getTextStyle() != null ? model.getTextStyle() : Point2.DEFAULT;
        StyleState styles = model.getStyleState();
        ValueProvider theme = model.getTheme();
        View view;
        // The branches are tried in order, so a stepper constraint always becomes a stepper. The
        // stepper, date and check box views need a theme; without one, the constraint falls
        // through to a later branch, down to the plain text view.
        if (constraint == STEPPER && theme != null) {
            StepperField stepper = new StepperField(context);
            stepper.configure(constraint, value, cell.min, cell.max, (byte) 1,
                    1, true, style.color, style, (byte) 0, editable, true, styles, theme, tracker, valueListener, navigator,
                    cell.hint, false);
            view = stepper;
        } else if (editable && AnswerTypes.isTextInputType(constraint) && !AnswerTypes.isPickerType(constraint)) {
            TableEditText field = new TableEditText(context, null);
            field.setupField(constraint, AnswerTypes.isNumberType(constraint), true, value, style,
                    cell.alignment, !cell.optional, constraint, true, tracker,
                    styles, theme, cell.hint, false);
            field.setValueChangeListener(valueListener);
            // The field stays single line unless the model marks the cell multiline.
            if (cell.multiline) {
                field.setSingleLine(false);
            }
            view = field;
        } else if ((constraint >= 65 && constraint <= 67 || constraint == 19) && theme != null) {
            // 65 date, 66 time, 67 date and time, 19 a table's time cell (TableScreen.getAnswerOptions):
            // a field that opens the picker on click
            byte dateType = constraint == 19 ? 66 : constraint;
            // Constraint 19 is built, parsed and shown as type 66; 65 to 67 keep their own type.
            DateField field = new DateField(context, dateType, cell.format, model.getColumnTitle(column), style,
                    tracker, styles, theme, model);
            // An empty value binds null rather than being parsed.
            field.bindDate(StringUtils2.isEmpty(value) ? null : ValueUtils.parseDateByType(value, dateType, eventSink),
                    cell.hint, editable, editable, false, -1, style, cell.alignment, null, false);
            field.setValueChangeListener(valueListener);
            view = field;
        } else if (constraint == 11 && theme != null) {
            // 11 check box; CheckableField's second argument is the selection, the third lets clicks toggle it
            CheckableField box = new CheckableField(context, false, "X".equals(value), editable, theme, styles, tracker,
                    null, false);
            box.setValueChangeListener(valueListener);
            view = box;
        } else {
            // Everything else shows as read-only text, with a choice's label in place of its key;
            // this includes any constraint whose view needs a theme when none is set.
            ValueTextView text = new ValueTextView(context);
            text.setText(shownText(model, row, column, value));
            ViewStyles.applyTextStyleWithGravity(text, style, cell.alignment, style.color);
            view = text;
        }
        // Every kind gets the same minimum height, so the cells of one row are at least lineHeight
        // tall.
        view.setMinimumHeight(lineHeight);
        // The empty tag reflects the value shown, whether pending or from the model; valid is
        // always true when a view is created.
        applyCellTags(view, StringUtils2.isEmpty(value), cell.highlighted, true, constraint);
        // Read-only is the opposite of the cell's editable flag, which already folds in the
        // model's read-only flag.
        view.setTag(R.id.tag_editfield_readonly, !editable);
        return view;
    }

    /** The label cell beside a value: the cell's label, which picks a choice or a date on click; hidden while it has none. */
    public static PickerButton createLabelCell(Context context, Registry model, int row, int column, byte constraint,
                                               Point2 style, String text, ChoiceListener valueListener) {
        PickerButton button = new PickerButton(context);
        Cell cell = new Cell(model, row, column);
        // A given text or style overrides the cell's label or label style; null means the model's
        // is used.
        String label = text != null ? text : cell.label;
        button.setText(label);
        Point2 labelStyle = style != null ? style : cell.labelStyle;
        if (labelStyle != null) {
            ViewStyles.applyTextStyleWithGravity(button, labelStyle, cell.alignment, labelStyle.color);
        }
        button.setVisibility(StringUtils2.isEmpty(label) ? View.GONE : View.VISIBLE);
        // createTableRow passes a listener only for picker constraints, so other labels do not
        // report changes.
        if (valueListener != null) {
            button.setValueChangeListener(valueListener);
        }
        return button;
    }

    /**
     * The field of a column's filter row, holding the column's current filter: a drop-down of the
     * column's options (a check box column, type 11, picks its three states by icon), a date field
     * for a date or time column (25 to 27, 65 to 67), else a search field for text.
     */
    public static View createFilterView(Context context, String title, Point2 titleStyle, byte titleAlign, String value,
                                        Point2 style, byte filterType, byte columnType, OptionItem[] options, StartupDelegate eventSink,
                                        ScreenCallback tracker, String hint, String format, StyleState styles,
                                        ValueProvider theme, Object table) {
        Point2 textStyle = style != null ? style : titleStyle;
        // The order decides: options win over the date check, and both need a theme; with no
        // theme, every column becomes a text search field. When a theme is set, table must be a
        // ThemeProvider, or the cast throws ClassCastException.
        if (options != null && options.length > 0 && theme != null) {
            return new DropdownEditText(context, columnType == 11, title, titleStyle, titleAlign, hint, options, false, true,
                    textStyle, titleAlign, 0, tracker, styles, theme, (ThemeProvider) table);
        }
        if ((columnType >= 65 && columnType <= 67 || columnType >= 25 && columnType <= 27) && theme != null) {
            DateEditText field = new DateEditText(context, columnType, (byte) 0, tracker, title, textStyle, styles, theme,
                    (ThemeProvider) table);
            field.bindDate(StringUtils2.isEmpty(value) ? null : ValueUtils.parseDateByType(value, field.dateType, eventSink),
                    hint, false, true, false, -1, textStyle, titleAlign, null, false);
            return field;
        }
        SearchField field = new SearchField(context);
        field.keyEventContext = tracker;
        // An empty hint falls back to the column title.
        field.setHint(!StringUtils2.isEmpty(hint) ? hint : title);
        if (theme != null) {
            // reports the typed text to the value listener
            field.initialize(columnType, value, theme, tracker);
        } else {
            field.setText(value);
        }
        if (textStyle != null) {
            ViewStyles.applyTextStyleWithGravity(field, textStyle, titleAlign, textStyle.color);
        }
        // Only the search field carries the column type in its constraint tag.
        field.setTag(R.id.tag_constraint, columnType);
        return field;
    }

    /** The search field of a column of the synevel list, as createFilterView for a table. */
    public static View createSearchView(Context context, String title, Point2 titleStyle, byte titleAlign, String value,
                                        Point2 style, byte align, byte type, OptionItem[] options, StartupDelegate eventSink,
                                        ScreenCallback tracker, byte displayFormat, String hint, StyleState styles,
                                        StyleState settings, Object table) {
        // Passes no theme, so the result is always the plain SearchField with the value set as its
        // text; align is handed on in the filterType slot.
        return createFilterView(context, title, titleStyle, titleAlign, value, style, align, type, options, eventSink,
                tracker, hint, null, styles, null, table);
    }

    /** The cell of a group header row: the group's caption across the row. */
    public static View createHeaderCell(Context context, ItemIndex index, int position) {
        ValueTextView header = new ValueTextView(context);
        // position indexes the parallel labels and styles arrays of the ItemIndex and its
        // getColor.
        header.setText(index.labels[position]);
        Point2 style = index.styles[position];
        if (style != null) {
            ViewStyles.applyTextStyle(header, style);
        }
        header.setBackgroundColor(index.getColor(position));
        header.setMinimumHeight(TextMetrics.bodyLineHeight);
        // Width 0 with weight 1 lets the caption take the free width of its TableRow.
        TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        header.setLayoutParams(params);
        return header;
    }

    /** An empty row of the list, in the row's colour and selected or not. */
    public static TableRow createPaddedRow(Context context, ItemIndex index, int position, boolean selected, int selectedColor) {
        int color = index.getColor(position);
        TableRowView row = new TableRowView(context, selected, selectedColor, index.colorized, color, true);
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * The container of one cell of the list: the value view, and its label cell where the
     * constraint has one, else a wrapper of the value. Its weight is the column's width.
     */
    public static ViewGroup createTableRow(Context context, boolean editable, Registry model, int row, int column,
                                           StartupDelegate eventSink, ScreenCallback tracker, Hashtable<String, String> pending,
                                           ChoiceListener valueListener, Refreshable navigator, int color, int[] widths,
                                           RowActionListener rowListener, View.OnClickListener clickListener,
                                           View.OnLongClickListener longClickListener) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with the column's weight makes the columns share the row by widths: widths {1,
        // 2, 1} give the middle column half the row.
        cell.setLayoutParams(new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, widths[column]));
        View value = createValueView(context, false, model, row, column, eventSink, tracker, pending, valueListener, navigator,
                TextMetrics.bodyLineHeight);
        // Outside edit mode the value view cannot take focus, so neither findCell nor findTagged
        // will land on it.
        if (!editable) {
            value.setFocusable(false);
        }
        if (value instanceof TableEditText) {
            ((TableEditText) value).setTableFieldSelectListener(rowListener);
        }
        value.setOnLongClickListener(longClickListener);
        // The value is tagged with its position before it is placed, and the label gets the same
        // Coordinate, so both name the same model cell.
        tagCellPosition(value, row, column);
        byte constraint = new Cell(model, row, column).constraint;
        // A constraint with a label, or a picker, gets the value and then the label as direct
        // children, the shape that bindRow expects; the label reports changes only for pickers.
        if (AnswerTypes.hasLabel(constraint) || AnswerTypes.isPickerType(constraint)) {
            cell.addView(value);
            PickerButton label = createLabelCell(context, model, row, column, constraint, null, null,
                    AnswerTypes.isPickerType(constraint) ? valueListener : null);
            label.setTableFieldSelectListener(rowListener);
            tagCellPosition(label, row, column);
            cell.addView(label);
        } else {
            // TableAdapter takes a cell of one child for a wrapper of the value (and its label)
            LinearLayout wrapper = new LinearLayout(context);
            // The wrapper stays untagged, so bindRow's hasCellTag check takes it for a wrapper and
            // binds its first child.
            wrapper.setOrientation(LinearLayout.VERTICAL);
            wrapper.addView(value);
            cell.addView(wrapper);
        }
        cell.setOnClickListener(clickListener);
        return cell;
    }

    /** Shows the model's current value in a cell view that is reused; returns that view. */
    public static View updateCellView(View view, Context context, boolean editable, Registry model, int row, int column,
                                      StartupDelegate eventSink, ScreenCallback tracker, Hashtable<String, String> pending,
                                      ChoiceListener valueListener, Refreshable navigator, int color) {
        String key = cellKey(row, column);
        Cell cell = new Cell(model, row, column);
        // Rebinds the existing view in place, with a pending value winning over the model's; the
        // kind of view is kept as it is and not rebuilt for the cell's constraint.
        bindValue(view, pending != null && pending.containsKey(key) ? pending.get(key) : cell.value, eventSink, model, row, column);
        // The view is read-only unless both the screen is editable and the cell itself is
        // editable.
        view.setTag(R.id.tag_editfield_readonly, !(editable && cell.editable));
        // Retagged because a reused view may come from another position.
        tagCellPosition(view, row, column);
        return view;
    }

    /**
     * What the model says about one cell. A position that the model does not know reads as an
     * empty text cell that cannot be edited.
     */
    public static final class Cell {
        public byte constraint;
        public boolean editable;
        /**
         * Starts as "", so a failed read shows an empty cell; a model that returns null still sets
         * null.
         */
        public String value = "";
        public String label;
        public String hint;
        public String info;
        public byte alignment;
        public byte format;
        /**
         * Defaults to true, so a failed read leaves the cell optional.
         */
        public boolean optional = true;
        public boolean multiline;
        public boolean highlighted;
        public int min;
        public int max;
        public Point2 infoStyle;
        public Point2 labelStyle;

        public Cell(Registry model, int row, int column) {
            // The reads run in this order, and the first exception stops the rest. For example, if
            // getCellHint throws, constraint, editable, value and label hold the model's answers,
            // while hint through format stay at their defaults: optional true, and the others
            // null, 0 or false.
            try {
                constraint = model.getConstraint(row, column);
                // Editable only when the cell allows it and the whole model is not read-only.
                editable = model.isEditable(row, column) && !model.isReadOnly();
                value = model.getCellValue(row, column);
                label = model.getCellLabel(row, column);
                hint = model.getCellHint(row, column);
                info = model.getInfoText(row, column);
                alignment = model.getLabelAlignment(row, column);
                optional = model.isOptional(row, column);
                multiline = model.isMultiline(row, column);
                highlighted = model.isHighlighted(row, column);
                min = model.getMinValue(row, column);
                max = model.getMaxValue(row, column);
                infoStyle = model.getInfoTextStyle(row, column);
                labelStyle = model.getValueInfoStyle(row, column);
                format = model.getAnswerFormat(row, column);
            } catch (Exception e) {
                // The fields read so far stay; the rest keep their defaults.
            }
        }
    }
}
