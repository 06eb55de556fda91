/*
 * Shows a model's rows as a vertical list through a TableAdapter and builds two separate rows
 * above it, one of column headers and one of per-column search fields, both sized with the same
 * column weights as the list cells. The constructor and reload measure the available width,
 * compute the weights, build both rows and install a fresh adapter, then restore the model's
 * selected row. Taps, long presses and cell toggles on the list become highlight changes plus
 * calls on the TableEventListener. Text typed into cells is buffered in pendingChanges and
 * forwarded when focus moves to another column, another row or a search field. Selection is shared
 * through the model's selected row and sort state, together with currentSelectedView and
 * selectedRowPosition.
 */
package app.table3;

import android.content.Context;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.client.ClientProxy;
import app.dispatch.StartupDelegate;
import app.model3.PositionException;
import app.resolver.Scorer;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui3.ChoiceListener;
import app.ui3.Refreshable;
import app.answer.DropDownEditText;
import app.datepicker.BaseDateField;
import lorvemex.Registry;
import app.format.ValueFormatter;
import options.OptionItem;
import screen.ScreenSearchHelper;
import searchfield.DateEditText;
import searchfield.DropdownEditText;
import searchfield.SearchEditText;
import searchfield.SearchField;
import searchfield.SearchFocusListener;
import ui.tablefield.DateField;
import ui.tablefield.DropDownField;
import ui.tablefield.StepperField;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.edittext.TableAutoSuggestEditText;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;
import com.zenlaro.client.android.ui.table.TableColumnHeader;
import com.zenlaro.client.android.ui.table.widget.TableEditText;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

/**
 * Acts as the listener for its own rows, cells, column headers and search fields, so every
 * interaction on the table passes through this one object before reaching actionListener.
 */
public class TableListView extends RecyclerView implements View.OnClickListener, View.OnLongClickListener, OnItemCheckedListener, ChoiceListener, RowActionListener, SearchFocusListener, Scorer {
    public static final String TAG = TableListView.class.getSimpleName();

    /**
     * Used to scroll rows to the top and to read the first visible adapter position.
     */
    public LinearLayoutManager layoutManager;

    /**
     * Supplies column metadata, filters, sort state and the currently selected row index that
     * drives every highlight decision.
     */
    public final Registry model;

    /**
     * The row or cell view that last took the selection in onClick or onViewToggled; it is set to
     * null whenever a search field gains focus, and reload uses it to dismiss an open date dialog.
     */
    public View currentSelectedView;
    public final StyleState style;
    public final ValueProvider labels;
    public final int columnCount;
    /**
     * Always null for read-only tables, and the adapter and the search fields receive that same
     * null.
     */
    public final ScreenCallback valueFilter;
    /**
     * Entries keyed by TableUtil.cellKey(row, column); a committed, validated edit removes the
     * entry for its cell before the listener is notified.
     */
    public final Hashtable<String, String> pendingOverrides;
    public final StartupDelegate filterState;
    public final boolean readOnly;
    public boolean editable;

    /**
     * Search field views of the search row, one per column.
     */
    public final View[] cellViews;

    /**
     * Header Row of Table listview with column headers
     */
    public final TableRow headerRow;

    /**
     * Second Header Row of Table listview with
     * Searchfields
     */
    public final TableRow searchRow;
    public final TableOptions displayOptions;
    /**
     * Layout weight per column from model.computeColumnWidths; a column with weight 0 keeps its
     * field and header in the arrays but is never added to either row.
     */
    public int[] columnWeights;
    public final TableColumnHeader[] columnHeaders;
    public final TableEventListener actionListener;
    public final ChoiceListener cellListener;
    public TableAdapter adapter;
    /**
     * Width given by the caller; contentWidth is this minus horizontalPadding and is what the
     * column weights are computed from.
     */
    public int viewWidth;
    public int contentWidth;
    /**
     * Buffered cell edits as (row, column, text); only the most recently added entry is ever read,
     * and the whole list is cleared when it is flushed.
     */
    public final List<IndexedLabel> pendingChanges = new ArrayList<>();
    /**
     * Adapter position remembered from the last scroll, so reload can scroll back to it after
     * replacing the adapter.
     */
    public int selectedRowPosition = NO_POSITION;
    /**
     * Each of the two dpToPx(6) values is truncated on its own, so if dpToPx returned 15.75 the
     * padding would be 15 + 15 = 30 px, not 31.
     */
    public final int horizontalPadding;
    public final int cellSpacing;
    public final Refreshable eventHandler;

    /**
     * Order matters: the weights must exist before buildHeaders and before the adapter is created,
     * and restoreSelection runs last because selectRow does nothing while adapter is null.
     */
    public TableListView(Context context, boolean editable, Registry model, int setWidth, TableOptions options, TableEventListener actionListener, StartupDelegate filterState, boolean readOnly, ScreenCallback valueFilter, Hashtable overriddenValues, ChoiceListener cellListener, Refreshable eventHandler) {
        // Wrapping the context applies the VerticalRecyclerView style to this RecyclerView.
        super(new ContextThemeWrapper(context, R.style.VerticalRecyclerView));
        this.filterState = filterState;
        this.cellListener = cellListener;
        this.eventHandler = eventHandler;
        this.pendingOverrides = overriddenValues;
        this.readOnly = readOnly;
        this.editable = editable;
        this.valueFilter = readOnly ? null : valueFilter;
        this.model = model;

        style = model.getStyle();
        labels = model.getTheme();
        columnCount = model.getColumnCount();

        this.horizontalPadding = (int) ScreenUtils.dpToPx(6.0F) + (int) ScreenUtils.dpToPx(6.0F);
        this.viewWidth = setWidth;
        this.contentWidth = viewWidth - horizontalPadding;
        displayOptions = options;
        ScreenUtils.dpToPx(1f);
        cellSpacing = Math.round(ScreenUtils.dpToPx(5f));

        cellViews = new View[columnCount];
        columnHeaders = new TableColumnHeader[columnCount];

        // One LayoutParams instance is shared by the header row and the search row, so both get
        // the same width and vertical margins.
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = rowParams.bottomMargin = Dimens.borderWidth;
        headerRow = new TableRow(getContext());
        headerRow.setLayoutParams(rowParams);
        headerRow.setPadding(0, Dimens.borderWidth, 0, Dimens.borderWidth);
        headerRow.setBackgroundColor(style.getSpacing());

        searchRow = new TableRow(getContext());
        searchRow.setLayoutParams(rowParams);

        this.actionListener = actionListener;

        // Passes this as the Scorer, giving the model access to score(), which measures text width
        // in pixels.
        columnWeights = model.computeColumnWidths(contentWidth, cellSpacing, this);

        // false means the search fields and headers are created here for the first time; reload
        // later passes true to reuse them.
        buildHeaders(false);
        setFadingEdgeLength(12);
        setVerticalFadingEdgeEnabled(true);
        setFocusableInTouchMode(false);
        setFocusable(false);
        layoutManager = new LinearLayoutManager(context);
        setLayoutManager(layoutManager);
        // The list takes focus only when none of its cells want it, which lets edit fields inside
        // rows keep the focus.
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // The adapter gets the same weights as the header row so row cells line up with the
        // headers, and it gets this as the listener for row and cell events.
        adapter = new TableAdapter(getContext(), this.editable, model, this, columnWeights, style, this.filterState, this.valueFilter, overriddenValues, this.cellListener, this.eventHandler);
        setAdapter(adapter);
        restoreSelection();
    }

    /**
     * Collects the labels of a cell's options for use as the allowed-values list in validateInput;
     * any exception, including a null options array, leaves the result null.
     */
    public static String[] getColumnNames(int row, int column, Registry model) {
        String[] res = null;
        try {
            OptionItem[] itemOptions = model.getCellOptions(row, column);
            res = new String[itemOptions.length];
            for (int idx = 0; idx < itemOptions.length; idx++)
                res[idx] = itemOptions[idx].label;
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Each scroll overwrites the remembered position with the first visible adapter position,
     * which reload then scrolls back to.
     */
    @Override
    public void onScrolled(int dx, int dy) {
        selectedRowPosition = getFirstVisiblePosition();
    }

    /**
     * Searches only the row views currently attached, so a row scrolled out of view gives null;
     * every attached TableRowView must carry an Integer under tag_table_row_idx, or the unboxing
     * in the comparison throws.
     */
    public TableRowView findRowView(int sortOrder) {
        int i, count = getChildCount();
        for (i = 0; i < count; i++) {
            View rowView = getChildRowAt(i);
            if (rowView instanceof TableRowView) {
                TableRowView tableRowView = (TableRowView) rowView;
                if ((Integer) tableRowView.getTag(R.id.tag_table_row_idx) == sortOrder) {
                    return tableRowView;
                }
            }
        }
        return null;
    }


    /**
     * Dismisses an open date dialog, then detaches the old adapter and rebuilds the headers. It
     * recomputes the weights only when the width changed or reUseColumns is true, installs a new
     * adapter and scrolls back. For example, reload(800, false) while viewWidth is already 800
     * keeps the current columnWeights.
     */
    public void reload(int maxWidth, boolean reUseColumns) {
        if (currentSelectedView != null) {
            if (currentSelectedView instanceof DropDownField) {
                // drop-down fields need no cleanup here
            } else if (currentSelectedView instanceof DateField) {
                DateField dateField = (DateField) currentSelectedView;
                dateField.dismissDialog();
            }
        }
        // Detaching first removes the old row views before the rows above the list are rebuilt and
        // a new adapter is attached.
        this.setAdapter(null);
        if (maxWidth != viewWidth || reUseColumns) {
            viewWidth = maxWidth;
            contentWidth = viewWidth - horizontalPadding;
            columnWeights = model.computeColumnWidths(contentWidth, cellSpacing, this);
        }
        // true reattaches the existing search fields and headers with the current weights without
        // creating new ones, so typed search text and sort indicators are kept.
        buildHeaders(true);
        invalidate();

        adapter = new TableAdapter(getContext(), this.editable, model, this, columnWeights, style, filterState, this.valueFilter, pendingOverrides, cellListener, eventHandler);
        this.setAdapter(adapter);
        restoreSelection();

        // Returns to the position saved by onScrolled; selectRow stores it again in
        // selectedRowPosition.
        selectRow(selectedRowPosition);
    }

    /**
     * Rows may be wrapped in a LinearLayout, in which case the row is that wrapper's first child;
     * a position past the end yields whatever getChildAt returns there, which for a ViewGroup is
     * null.
     */
    public View getChildRowAt(int pos) {
        if (getChildCount() > pos && getChildAt(pos) instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) getChildAt(pos);
            return ll.getChildAt(0);
        } else
            return getChildAt(pos);
    }

    /**
     * Scrolls adapter position rowNumber to the top and stores it. It then converts the number
     * through the sort state and highlights that row only when the result equals the model's
     * selected row and its view is attached.
     */
    public void selectRow(int rowNumber) {
        if (adapter != null) {
            layoutManager.scrollToPositionWithOffset(rowNumber, 0);
            selectedRowPosition = rowNumber;
            int rowPos = model.getSortState().indexOf(rowNumber);
            if(rowPos == model.getSelectedRow()){
                TableRowView row = findRowView(rowPos);
                if (row != null) {
                    clearSelection();
                    row.updateSelection(true);
                    // Because selected is true, updateSelection always takes its onRowAdded branch
                    // here.
                    updateSelection(rowPos, true);
                }
            }
        }
    }

    /**
     * Values are matched to search fields by column index, so values must not be longer than
     * columnCount; null entries and non-EditText fields are skipped.
     */
    public void fillValues(String[] values) {
        if (cellViews == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && cellViews[i] != null)
                if (cellViews[i] instanceof EditText) {
                    ((EditText) cellViews[i]).setText(values[i]);
                }
        }
    }

    /**
     * Columns without a filter get an empty LinearLayout as a placeholder, so every column still
     * has a view in cellViews. Filter fields of each known search type register this as both
     * value-change and focus listener, so their edits reach onChoiceSelected-style callbacks and
     * onSearchFocused.
     */
    public final View createCellView(int cellId, Point2 pos, byte align, byte type, OptionItem[] options, String def) throws PositionException {
        if (model.hasFilter(cellId)) {
            View view = TableUtil.createFilterView(getContext(), model.getColumnTitle(cellId), model.getFilterStyle(),
                    model.getHeaderAlignment(cellId), model.getSortState().sorter.labels[cellId], pos, align, type, options, filterState, valueFilter, model.getFilterHint(cellId), model.getFilterFormat(cellId), style, labels, model);
            // LISTENERS
            if (view instanceof SearchField) {
                SearchField searchField = (SearchField) view;
                searchField.setValueChangeListener(this);
                searchField.setSearchFieldFocusListener(this);
            } else if (view instanceof SearchEditText) {
                SearchEditText searchEditText = (SearchEditText) view;
                searchEditText.setValueChangeListener(this);
                searchEditText.setSearchFieldFocusListener(this);
            } else if (view instanceof DropdownEditText) {
                DropdownEditText dropdownEditText = (DropdownEditText) view;
                dropdownEditText.setValueChangeListener(this);
                dropdownEditText.setSearchFieldFocusListener(this);
            } else if (view instanceof DateEditText) {
                ((DateEditText) view).setValueChangeListener(this);
                ((DateEditText) view).setSearchFieldFocusListener(this);
            }
            return view;
        } else {
            return new LinearLayout(getContext());
        }
    }

    /**
     * Clears both rows and derives one theme colour from the largest header style among visible
     * columns. For each column it optionally creates the field and header, applies weight-based
     * layout params and adds only columns with weight above 0. A PositionException for one column
     * is logged and the loop carries on with the next.
     */
    public final void buildHeaders(boolean reSearch) {
        // The rows are emptied without requesting a layout, since the views are added back further
        // down.
        searchRow.removeAllViewsInLayout();
        headerRow.removeAllViewsInLayout();
        byte style;
        List<Byte> aligns = new ArrayList<>();
        for (int cellId = 0; cellId < columnCount; cellId++) {
            if (columnWeights[cellId] > 0)
                aligns.add(model.getHeaderStyle(cellId).y);
        }
        // Only columns with a positive weight take part, and the resulting colour is bound to
        // every header so all headers share it.
        style = ViewStyles.findMaxValue(aligns);
        int maxStyle = ViewStyles.getThemeColor(style);
        for (int cell = 0; cell < columnCount; cell++) {
            // Columns of this type get neither a search field nor a header, so their slots in
            // cellViews and columnHeaders keep whatever they held.
            if (model.getColumnType(cell) == 32) {
                continue;
            }
            try {
                // FOR COLUMN SEARCH FIELDS
                if (!reSearch) {
                    byte inputType = model.getFilterType(cell);
                    OptionItem[] optionItems = model.getColumnOptions(cell);
                    model.getFilterDefault(cell);
                    byte cellType = model.getColumnType(cell);
                    String title = model.getColumnTitle(cell);
                    Point2 point = model.getFilterStyle();
                    // The column title is passed as the last argument of createCellView.
                    View filter = this.createCellView(cell, point, inputType, cellType, optionItems, title);
                    // The field is tagged with its column index as an Integer.
                    filter.setTag(cell);
                    // When the model marks this column's filter as focused, the new field takes
                    // focus and the keyboard is toggled once during the build.
                    if (model.hasFilterFocus(cell) && !filter.isFocused()) {
                        filter.requestFocus();
                        KeyboardUtils.toggleKeyboard();
                    }
                    this.cellViews[cell] = filter;
                }

                // PARAMS
                TableRow.LayoutParams params = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, columnWeights[cell]);
                // Search fields get no bottom margin, while headers further down get a margin on
                // all four sides.
                params.setMargins(Dimens.borderWidth, Dimens.borderWidth, Dimens.borderWidth, 0);
                if (cellViews[cell] != null) {
                cellViews[cell].setLayoutParams(params);
                // A view holds a single focus listener, so this one forwards the event to the
                // field's own onFocusChange. On gaining focus it also drops currentSelectedView,
                // which changes how onViewToggled treats the next keyboard navigation.
                cellViews[cell].setOnFocusChangeListener(new OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        String logTag =  TAG;
                        String logTag2 =  TAG;
                        if (hasFocus) {
                           currentSelectedView=null;
                        }
                        if (v instanceof SearchEditText)
                            ((SearchEditText) v).onFocusChange(v, hasFocus);
                        else if (v instanceof DateEditText)
                            ((DateEditText) v).onFocusChange(v, hasFocus);
                        else if (v instanceof DropdownEditText)
                            ((DropdownEditText) v).onFocusChange(v, hasFocus);
                        else if (v instanceof SearchField)
                            ((SearchField) v).onFocusChange(v, hasFocus);

                    }
                });
                }

                // Zero-weight columns stay in cellViews, so collectValues still reads them, but
                // they are not shown.
                if (cellViews[cell] != null && columnWeights[cell] > 0) {
                    this.searchRow.addView(this.cellViews[cell]);
                }

                // FOR COLUMN HEADER
                if (!reSearch) {
                    Point2 point2 = model.getHeaderStyle(cell);
                    byte b1 = model.getHeaderAlignment(cell);
                    String s1 = model.getColumnTitle(cell);
                    boolean sort = model.isSortable(cell);
                    // Sort indicators come from the sort state's visited and included flags for
                    // this column.
                    boolean sortSign = model.getSortState().visited[cell];
                    boolean sortRotation = !model.getSortState().included[cell];
                    // Inflated without a parent, so the header has no layout params until tLayout
                    // is applied below.
                    final TableColumnHeader header = (TableColumnHeader) LayoutInflater.from(this.getContext()).inflate(com.zenlaro.client.android.app.R.layout.table_column_header, null);
                    header.bind(model.getStyle(), model.getTheme(), point2, b1, sort, sortSign, sortRotation, s1, cell, maxStyle, false);
                    // Registers this table to receive the header's sort events.
                    header.sortListeners.add(this);
                    columnHeaders[cell] = header;
                }

                // PARAMS
                TableRow.LayoutParams tLayout = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, columnWeights[cell]);
                tLayout.setMargins(Dimens.borderWidth, Dimens.borderWidth, Dimens.borderWidth, Dimens.borderWidth);
                if (columnHeaders[cell] != null)
                    columnHeaders[cell].setLayoutParams(tLayout);
                if (columnHeaders[cell] != null && columnWeights[cell] > 0) {
                    this.headerRow.addView(this.columnHeaders[cell]);
                }

            } catch (PositionException pe) {
                Log.e(TAG, "Error initializing Table header. Table cell (" + pe.format() + ") is not initialized.");
            }
        }

        // The search row depends only on the options, while the header row also requires the model
        // to allow headers.
        this.searchRow.setVisibility(displayOptions.searchFieldsVisible ? VISIBLE : GONE);
        this.headerRow.setVisibility(model.isHeaderVisible() && displayOptions.columnHeadersVisible ? VISIBLE : GONE);
    }

    /**
     * Sets the header row's visibility directly, ignoring both the model and the display options.
     */
    public void setTableHeadersVisibility(boolean b) {
        this.headerRow.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the keyboard before reporting the tapped row.
     */
    @Override
    public void onItemChecked(int rowPos, boolean isChecked) {
        KeyboardUtils.hideCurrentKeyboard();
        actionListener.onRowTapped(rowPos);
    }

    public int[] getColumnWeights() {
        return columnWeights;
    }

    public View getCurrentSelectedListItemView() {
        return currentSelectedView;
    }

    /**
     * Moves focus to the row after the one holding view, found among attached rows, with one
     * non-row TableRow between them allowed. It tries that row's cells from index 1, giving focus
     * to the first cell whose first child accepts it. If none does, it recurses with the last
     * cell, whose tag must be a Coordinate, and stops when no following row is attached.
     */
    @Override
    public void onViewLongClicked(View view) {
        int rowIdx = ((Coordinate) view.getTag()).row;
        int count = getChildCount();
        TableRowView nextRow = null;
        View lastChild = null;
        for (int i = 0; i < count; i++) {
            View child = getChildRowAt(i);
            if (!(child instanceof TableRowView)) {
                continue;
            }
            TableRowView tableRowView = (TableRowView) child;
            Integer temp = (Integer) tableRowView.getTag(R.id.tag_table_row_idx);
            // The i < count - 1 check guarantees a child exists at i + 1.
            if (temp != null && temp == rowIdx && i < count - 1) {
                View temp2 = getChildRowAt(i + 1);
                if (temp2 instanceof TableRowView) {
                    nextRow = (TableRowView) temp2;
                    break;

                } else if (temp2 instanceof TableRow)
                    try {
                        temp2 = getChildRowAt(i + 2);
                        if (temp2 instanceof TableRowView) {
                            nextRow = (TableRowView) temp2;
                            break;
                        }
                    } catch (Exception e) {
                    }
            }
        }
        if (nextRow != null) {
            int columns = nextRow.getChildCount();
            // Cell index 0 is never tried for focus.
            for (int j = 1; j < columns; j++) {

                lastChild = nextRow.getChildAt(j);
                if (lastChild instanceof ViewGroup) {
                    ViewGroup root = (ViewGroup) lastChild;
                    if (root.getChildCount() > 0 && root.getChildAt(0).requestFocus()) {
                        return;
                    }
                }
            }
            // no cell of the next row took the focus: continue from its last cell
            if(lastChild!=null) {
                onViewLongClicked(lastChild);
            }
        }
    }

    /**
     * Builds one value per column, with null for placeholders and fields that yield nothing. With
     * canEmpty, each field is cleared before it is read, so the result describes an empty filter
     * set. In icon mode, selection indices 0, 1 and 2 map to fixed codes and any other index gives
     * null; otherwise index i gives the key of option i, so index 2 with options a, b, c gives c's
     * key, and a negative index gives null.
     */
    public final String[] collectValues(boolean canEmpty) {
        String[] cellValues = new String[columnCount];
        for (int i = 0; i < columnCount; i++) {
            String value = null;
            if (cellViews[i] != null) {
                if (cellViews[i] instanceof DropDownEditText) {
                    DropdownEditText dropDownEditText = (DropdownEditText) cellViews[i];
                    if (canEmpty) {
                        // Clearing resets the selection to index 0; in icon mode, if
                        // getSelectedAnswerItemIndex then reports 0, the value becomes
                        // CODE_CHKBOX_NOFILTER.
                        dropDownEditText.selectedIndex=0;
                        dropDownEditText.setText("");
                    }
                    int index = dropDownEditText.getSelectedAnswerItemIndex();
                    if (dropDownEditText.useIcons) {
                        switch (index) {
                            case 0:
                                value = "CODE_CHKBOX_NOFILTER";
                                break;
                            case 1:
                                value = "CODE_CHKBOX_UNSELECTED";
                                break;
                            case 2:
                                value = "X";
                                break;

                        }
                    } else if (index >= 0) {
                        value = model.getColumnOptions(i)[index].key;
                    }
                } else if (cellViews[i] instanceof SearchField) {
                    if (canEmpty)
                        ((SearchField) cellViews[i]).clear();
                    value = ((SearchField) cellViews[i]).getSearchValue();
                } else if (cellViews[i] instanceof DateEditText) {
                    if (canEmpty) {
                        DateEditText dateEditText = (DateEditText) cellViews[i];
                        dateEditText.setText("");
                        // The date is cleared and dateSet reset, so getDateAsString reads the
                        // cleared field.
                        dateEditText.clearDate();
                        dateEditText.dateSet = false;
                    }
                    value = ((BaseDateField) cellViews[i]).getDateAsString();
                }
            }
            cellValues[i] = value;
        }
        return cellValues;
    }

    /**
     * Reports a removal only when the row is already the model's selected row and selected is
     * false; every other case reports an addition, in both read-only and editable mode. For
     * example, with row 3 selected, a read-only tap on row 3 gives onRowRemoved(3) and a tap on
     * row 5 gives onRowAdded(5).
     */
    public final void updateSelection(int newRowSelectionIdx, boolean selected) {
        int oldRowSelectionIdx = model.getSelectedRow();
        Log.i("TABLEUPDATE", "TableListView: oldRowSelectionIdx = " + oldRowSelectionIdx + "  newRowSelectionIdx = " + newRowSelectionIdx);
        if (oldRowSelectionIdx == newRowSelectionIdx && !selected) {
            actionListener.onRowRemoved(newRowSelectionIdx);
        } else {
            if (!readOnly) {
                actionListener.onRowAdded(newRowSelectionIdx);
            } else {
                actionListener.onRowAdded(newRowSelectionIdx);
            }
        }
    }

    /**
     * Row views and cell views are handled separately; cell views, recognised by their cell tag,
     * go through onViewToggled.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof TableRowView) {
            TableRowView rowView = (TableRowView) view;
            int sortedIdx = (int) rowView.getTag(R.id.tag_table_row_idx);
            if (readOnly) {
                // In read-only mode, rows whose code is -1 ignore taps.
                if (model.getRowCode(sortedIdx) == -1) {
                    return;
                }
                rowView.updateSelection(true);
                updateSelection(sortedIdx, false);
            } else {
                KeyboardUtils.hideCurrentKeyboard();
                rowView.requestFocus();
                int i = model.getSortState().indexOf(sortedIdx);
                // When the tapped row is the last attached child but not the last entry of the
                // sort state, it is scrolled to the top first.
                if (isLastRow(sortedIdx) && i != (model.getSortState().size() - 1)) {
                    selectRow(i);
                }
                // The old highlight is removed before the new row is highlighted and reported, so
                // only one row looks selected.
                clearSelection();
                rowView.updateSelection(true);
                updateSelection(sortedIdx, true);
                currentSelectedView = view;
            }
        } else if (TableUtil.hasCellTag(view)) {
            KeyboardUtils.hideCurrentKeyboard();
            TableListView.this.onViewToggled(view, true);
        }

    }

    /**
     * Returns false for null, read-only or untagged views so default long-press handling
     * continues. Otherwise it finds the row index from a Coordinate or DataPosition tag and
     * returns true even if that row is not attached. It commits the focused cell's text first,
     * then deselects the row if it is already selected or selects it if not.
     */
    @Override
    public boolean onLongClick(View view) {
        Objects.toString(view);
        if (view == null || readOnly) {
            return false;
        }
        KeyboardUtils.hideCurrentKeyboard();

        Object tag = view.getTag();
        if (tag == null) {
            return false;
        }

        Integer rowIndex = null;
        if (tag instanceof Coordinate)
            rowIndex = ((Coordinate) tag).row;
        else if (tag instanceof DataPosition)
            rowIndex = ((DataPosition) tag).dataIdx;
        if (rowIndex != null) {
            // This runs before both branches, so even the deselect path removes the old highlight.
            clearSelection();
            KeyboardUtils.hideCurrentKeyboard();
            TableRowView rowView = findRowView(rowIndex);
            if (rowView != null) {
                commitFocusedValue();
                // Long-pressing the selected row deselects it in the model, reports the removal
                // and disables the detail button.
                if (rowIndex == model.getSelectedRow()) {
                    // A non-focusable view in touch mode passes focus to the row's first child
                    // before the row is deselected.
                    if (!view.isFocusable() && view.isInTouchMode()) {
                        rowView.getChildAt(0).requestFocus();
                    }
                    rowView.updateSelection(false);
                    model.deselectRow(rowIndex);
                    actionListener.onRowRemoved(rowIndex);
                    actionListener.setDetailButtonEnabled(false);
                    if (view.isFocusable() && view.isFocused()) {
                        view.clearFocus();
                    }
                } else {
                    rowView.updateSelection(true);
                    updateSelection(rowIndex, true);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Handles a cell tap or toggle. The row index comes from the Integer under tag_table_row_idx,
     * and nothing happens if that row is not attached. In editable mode it flushes the buffered
     * edit, optionally blocks keyboard navigation, scrolls, posts onCellSelected and moves the
     * highlight. Read-only mode toggles selection like onClick.
     */
    @Override
    public void onViewToggled(View view, boolean b) {
        if (view == null) {
            return;
        }
        int selection = model.getSelectedRow();
        int rowIdx = (int) view.getTag(R.id.tag_table_row_idx);

        TableRowView rowView = findRowView(rowIdx);
        if (rowView == null) {
            return;
        }

        if (readOnly) {
            if (model.getRowCode(rowIdx) == -1) {
                return;
            }
            rowView.updateSelection(true);
            updateSelection(rowIdx, false);
        } else {
            if (!view.isFocusable() && view.isInTouchMode()) {
                rowView.getChildAt(0).requestFocus();
            }
            // Only the newest buffered edit is considered; older entries are discarded when the
            // list is cleared.
            int lastPosition = pendingChanges.size();
            IndexedLabel lastAddedItem = null;
            if (lastPosition > 0)
                lastAddedItem = pendingChanges.get(lastPosition - 1);
            // Within the already selected row nothing is re-highlighted and onCellSelected is not
            // sent; the buffered edit is flushed only when the tapped column differs. A pending
            // edit at column 2 is sent when column 4 is tapped but stays buffered if column 2 is
            // tapped again.
            if (rowIdx == selection) {
                Coordinate coordinate = (Coordinate) view.getTag();
                if (lastAddedItem != null && coordinate != null && coordinate.column != lastAddedItem.position) {

                    actionListener.onCellTextChanged(lastAddedItem.index, lastAddedItem.position, lastAddedItem.label);
                    pendingChanges.clear();
                }
                return;
            } else {
                if (lastAddedItem != null) {
                    // Outside touch mode, the row above must be the selected row, or there must be
                    // no row above and no current selection, before the edit is flushed. Otherwise
                    // the method returns and the edit stays buffered.
                    if (!view.isInTouchMode()) {
                        TableRowView previousRowView = findPreviousRow(rowIdx);
                        if (previousRowView != null && (int) previousRowView.getTag(R.id.tag_table_row_idx) != selection) {
                            return;
                        } else if (previousRowView == null && currentSelectedView != null)
                            return;
                    }
                    // Flushes without the validateInput check that commitPendingChanges applies.
                    actionListener.onCellTextChanged(lastAddedItem.index, lastAddedItem.position, lastAddedItem.label);
                    pendingChanges.clear();
                }
            }

            // The same navigation check also runs when nothing was buffered, and it blocks the
            // selection change below.
            if (!view.isInTouchMode()) {
                TableRowView previousRowView = findPreviousRow(rowIdx);
                if (previousRowView != null && (int) previousRowView.getTag(R.id.tag_table_row_idx) != selection) {
                    return;
                } else if (previousRowView == null && currentSelectedView != null)
                    return;
            }
            int sortOrder = model.getSortState().indexOf(rowIdx);
            if (isLastRow(rowIdx) && sortOrder != (model.getSortState().size() - 1)) {
                selectRow(sortOrder);
            }
            final Coordinate coordinate = (Coordinate) view.getTag();
            if (coordinate != null) {
                // Posting defers onCellSelected until this handler returns, so the listener runs
                // after the highlight and currentSelectedView are updated below.
                post(new Runnable() {
                    @Override
                    public void run() {
                        actionListener.onCellSelected(coordinate.row, coordinate.column);
                    }
                });
            }
            clearSelection();
            rowView.updateSelection(true);
            updateSelection(rowIdx, true);
            currentSelectedView = view;
        }

    }

    @Override
    public void onRowSelected(int rowIdx) {
        model.getSelectedRow();
        TableRowView rowView = findRowView(rowIdx);
        if (rowView == null) {
            return;
        }
        int sortOrder = model.getSortState().indexOf(rowIdx);
        if (isLastRow(rowIdx) && sortOrder != (model.getSortState().size() - 1)) {
            selectRow(sortOrder);
        }
        clearSelection();
        rowView.updateSelection(true);
        updateSelection(rowIdx, true);
    }

    @Override
    public void onFieldValueChanged(View view, String value) {
        Objects.toString(view);
        view.setTag(com.zenlaro.client.android.app.R.id.tag_field_valid, false);
        actionListener.onFieldValueChanged(view, value);
    }

    @Override
    public void onFieldFocusChanged(View view, String value) {
        Objects.toString(view);
        view.setTag(com.zenlaro.client.android.app.R.id.tag_field_valid, true);
        actionListener.onFieldFocusChanged(view, value);
    }

    @Override
    public int score(String text, Point2 pos) {
        return ValueFormatter.measureTextWidth(text, pos, getContext());
    }

    /**
     * For an empty list, findFirstVisibleItemPosition gives RecyclerView.NO_POSITION.
     */
    public int getFirstVisiblePosition() {
        return layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Scans attached rows from cell index 1 for the first focused TableEditText or
     * TableAutoSuggestEditText with a Coordinate tag. It reports that text to the listener
     * immediately and returns it, so commitFocusedValue may report it a second time after
     * validation. It returns null when no such field is focused.
     */
    public IndexedLabel getFocusChangeValueFromCurrentTableListView() {
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildRowAt(i);
            if (!(child instanceof TableRowView))
                continue;
            TableRowView row = (TableRowView) child;
            int count1 = row.getChildCount();
            for (int j = 1; j < count1; j++) {
                View child1 = row.getChildAt(j);
                if (child1 instanceof ViewGroup) {
                    ViewGroup group = (ViewGroup) child1;
                    if (group.getChildCount() > 0) {
                        View view = group.getChildAt(0);
                        if ((view instanceof TableEditText || view instanceof TableAutoSuggestEditText) && view.isFocused()) {
                            Object tag = view.getTag();

                            Coordinate coordinate = (Coordinate) tag;
                            if (coordinate != null) {
                                this.actionListener.onCellTextChanged(coordinate.row, coordinate.column, ((EditText) view).getText().toString());
                                return new IndexedLabel((coordinate).row, (coordinate).column, ((EditText) view).getText().toString());
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public TableRow getHeaderTableRow() {
        return headerRow;
    }


    @Override
    public void onChoiceSelected(View v, Object label) {
        if (TableUtil.hasCellTag(v)) {
            int rowIndex = ((Coordinate) v.getTag()).row;
            int position = ((Coordinate) v.getTag()).column;

            v.toString();
            TableRowView row = findRowView(rowIndex);
            if (row == null) {
                commitPendingChanges();
                if (v instanceof ValidatedEditText) {
                    InputMethodManager imm = (InputMethodManager) ClientProxy.getInstance().host.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                } else if (v instanceof StepperField) {
                    AutoCompleteTextView ste = ((StepperField) v).getStepperEditText();
                    if (ste != null) {
                        InputMethodManager imm = (InputMethodManager) ClientProxy.getInstance().host.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(ste.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
            if (v instanceof TableEditText || v instanceof TableAutoSuggestEditText) {
                boolean timerBased = false;
                // A timer-based change is consumed by resetting the tag to null and is sent at
                // once instead of being buffered.
                Object tag1 = v.getTag(com.zenlaro.client.android.app.R.id.tag_timerbased_valuechange);
                if (tag1 != null) {
                    timerBased = (Boolean) tag1;
                }
                if (timerBased) {
                    v.setTag(com.zenlaro.client.android.app.R.id.tag_timerbased_valuechange, null);
                    actionListener.onCellTextChanged(rowIndex, position, (String) label);
                } else {
                    // Ordinary typing is only buffered; it is sent later when focus moves to
                    // another column, another row or a search field.
                    IndexedLabel st = new IndexedLabel(rowIndex, position, (String) label);
                    pendingChanges.add(st);
                }
            } else {
                actionListener.onCellTextChanged(rowIndex, position, (String) label);
            }
        } else {
            actionListener.onHeadersChanged(collectValues(false));
        }
    }

    /**
     * Validates only the newest buffered edit against the cell's length constraint and allowed
     * option labels. If valid, it posts removal of the cell's override and the listener
     * notification. The buffer is cleared in every non-empty case, so an invalid edit or one whose
     * cell throws PositionException is dropped.
     */
    public void commitPendingChanges() {
        int size = pendingChanges.size();
        if (size > 0) {
            IndexedLabel change = pendingChanges.get(size - 1);
            if (change != null) {
                try {
                    final int rowSource=change.index;
                    final int columnPosition=change.position;
                    final byte desiredLength = model.getConstraint(rowSource, columnPosition);
                    final String value=change.label;
                    boolean validValue = ScreenSearchHelper.validateInput(value, desiredLength, true,  getColumnNames(rowSource, columnPosition, model));
                    if (validValue) {
                        // The change is captured before clearing, so the posted notification still
                        // carries its values after pendingChanges.clear().
                        post(new Runnable() {
                            @Override
                            public void run() {
                                pendingOverrides.remove(TableUtil.cellKey(rowSource, columnPosition));
                                actionListener.onCellTextChanged(change.index, change.position, change.label);
                            }
                        });
                    }
                } catch (PositionException e) {
                }
            }
            pendingChanges.clear();
        }

    }

    /**
     * Commits the text of the focused cell, which getFocusChangeValueFromCurrentTableListView has
     * already reported once, after validating it. The clearing of pendingChanges happens inside
     * the posted task, so an edit buffered between now and then is dropped too. An invalid value
     * posts nothing and leaves the buffer as it was.
     */
    public void commitFocusedValue() {
        IndexedLabel change = getFocusChangeValueFromCurrentTableListView();
        if (change != null) {
            final int rowSource=change.index;
            final int position=change.position;
            byte desiredLength = 0;
            try {
                desiredLength = model.getConstraint(rowSource, position);
                boolean validValue = ScreenSearchHelper.validateInput(change.label, desiredLength, true,
                        getColumnNames(rowSource, position, model));
                if(validValue){
                    post(new Runnable() {
                        @Override
                        public void run() {
                            pendingOverrides.remove(TableUtil.cellKey(rowSource, position));
                            actionListener.onCellTextChanged(change.index, change.position, change.label);
                            pendingChanges.clear();
                        }
                    });
                }

            } catch (PositionException e) {
            }
        }

    }

    /**
     * Returns the attached child just above the matching row, or null when that row is not
     * attached or is the first attached child.
     */
    public TableRowView findPreviousRow(int t6TableRowIndex) {
        int i, count = getChildCount();
        for (i = 0; i < count; i++) {
            View rowView = getChildRowAt(i);
            if (rowView instanceof TableRowView) {
                TableRowView tableRowView = (TableRowView) rowView;
                if ((Integer) tableRowView.getTag(R.id.tag_table_row_idx) == t6TableRowIndex) {
                    if (i > 0)
                        return (TableRowView) getChildRowAt(i - 1);
                }
            }
        }
        return null;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * True only when the row with this tag is the last child currently attached, which the tap
     * handlers use to decide whether to scroll the row to the top.
     */
    public final boolean isLastRow(int tag) {
        int i, count = getChildCount();
        for (i = 0; i < count; i++) {
            View rowView = getChildRowAt(i);
            if (rowView instanceof TableRowView && (Integer) ((TableRowView) rowView).getTag(R.id.tag_table_row_idx) == tag && i == count - 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the visual highlight of the model's selected row, if it is attached; the model
     * and the listener are left unchanged.
     */
    public void clearSelection() {
        int oldSelectedRowIndex = model.getSelectedRow();
        if (oldSelectedRowIndex >= 0) {
            TableRowView oldRowView = findRowView(oldSelectedRowIndex);
            if (oldRowView != null) {
                oldRowView.updateSelection(false);
            }
        }
    }
    public TableRow getSearchTableRow() {
        return searchRow;
    }

    /**
     * Requires a valid column with a non-null field, and does nothing while search fields are
     * hidden; the keyboard is toggled only for SearchField instances.
     */
    public void focusCell(int column){

        if (displayOptions.searchFieldsVisible ) {
            cellViews[column].requestFocus();
            if (cellViews[column] instanceof SearchField) {
                SearchField searchfield = (SearchField) cellViews[column];
                KeyboardUtils.toggleKeyboard();
            }
        }
    }
    /**
     * Reselects the model's selected row only when the sort state contains it, since indexOf
     * returns -1 otherwise.
     */
    public void restoreSelection() {
        if (model.getSelectedRow() >= 0) {
            int i = model.getSortState().indexOf(model.getSelectedRow());
            if (i != -1) {
                selectRow(i);
            }
        }
    }

    @Override
    public void onSearchFocused() {
        commitPendingChanges();
    }
}
