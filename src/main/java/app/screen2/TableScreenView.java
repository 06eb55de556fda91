/*
 * Shows a table question from a Registry model in two ways. In list mode it is a grid of row views
 * under a header row of column titles and a value row of filter fields. In detail mode one row is
 * laid out as a vertical form with previous/next navigation. The constructor builds both header
 * rows, creates one cell container per model row and column in rowGroups, and lays the rows out in
 * rowsLayout in ItemIndex order. Edits, taps, focus changes and sort taps come back through the
 * listener callbacks. Values that fail validation are held in pendingValues until they pass, and
 * values that pass are sent to the listener as change events. isSearchable checks pendingValues
 * before the screen may be left.
 */
package app.screen2;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;
import com.zenlaro.client.android.ui.table.TableColumnHeader;
import com.zenlaro.client.android.ui.table.widget.TableEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import app.answer.DropDownEditText;
import app.model3.CellRef;
import app.model3.PositionException;
import app.client.ClientProxy;
import config.AnswerTypes;
import app.datepicker.BaseDateField;
import app.dispatch.StartupDelegate;
import app.focus.events.AnswerData;
import app.focus.events.FocusChangeData;
import app.focus.events.IndexRange;
import app.focus.events.Option;
import app.format.ValueFormatter;
import headerbar.SwitchViewListener;
import titlebar.TitleBarView;
import app.model4.ItemIndex;
import app.data.ChangeEvent;
import formdata.MapDataSource;
import options.OptionItem;
import logging.Logger;
import lorvemex.Registry;
import app.ui.item.MultiTextItem;
import ui.preview.ActionButtonListener;
import ui.preview.FooterView;
import ui.preview.PreviewView;
import app.questions.QuestionView;
import app.resolver.Scorer;
import app.screen.AbstractScreen;
import app.screens.ScreenTypes;
import searchfield.DateEditText;
import searchfield.DropdownEditText;
import searchfield.SearchEditText;
import searchfield.SearchField;
import searchfield.SearchFocusListener;
import mapping.MapListener;
import app.ui.form.StepperItem;
import app.style.EdgeInsets;
import app.style.StyleState;
import app.style.Point2;
import app.style.ValueProvider;
import app.table3.Coordinate;
import app.table3.DataPosition;
import app.table3.OnItemCheckedListener;
import app.table3.RowActionListener;
import app.table3.TableEventListener;
import app.table3.TableOptions;
import app.table3.TableOptionsDialog;
import app.table3.TableOptionsListener;
import app.table3.TableRowView;
import app.table3.TableUtil;
import ui.tablefield.CheckableField;
import ui.tablefield.DateField;
import ui.tablefield.DropDownField;
import ui.tablefield.ImageTextButton;
import ui.tablefield.PickerButton;
import ui.tablefield.StepperField;
import ui.tablefield.TableFieldButton;
import app.titlebar.ComplexScreenTitleBar;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import screen.ScreenSearchHelper;
import ui.valueview.ValueTextView;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui2.TextMetrics;
import app.ui3.BoxEventListener;
import app.ui3.ChoiceListener;
import app.ui3.CustomToast;
import app.ui3.ErrorReportable;
import app.ui3.Refreshable;
import app.ui3.TabListener;
import app.ui3.ViewCallback;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;

/**
 * All the implemented listener interfaces route to this one object: filter fields, cell views, row
 * views, header sort taps, navigation buttons, the options dialog and the layout observer all call
 * back into the methods below, which share the selection fields, editMode and pendingValues.
 */
public class TableScreenView extends QuestionView implements Scorer, IconButton.IconButtonClickListener, View.OnLongClickListener, RowActionListener, View.OnClickListener, SwitchViewListener, ActionButtonListener, TableEventListener, TableOptionsListener, MapListener, ChoiceListener, ViewTreeObserver.OnGlobalLayoutListener, ViewCallback, TextView.OnEditorActionListener, SearchFocusListener, OnItemCheckedListener, TabListener {

    /**
     * Set true by MessageSendRunnable once a filter answer is enqueued, and reset to false by the
     * constructor and onOpen; while it is false, addRowView lets the selected row's focus dummy
     * take focus.
     */
    public boolean dataLoaded;
    public LinearLayout rowsLayout;
    public LinearLayout navigationLayout;
    public LinearLayout detailLayout;
    public PreviewView actionBar;
    public TitleBarView headerBar;

    public TableColumnHeader[] columnHeaders;
    public TextView prevRowText;
    public TextView nextRowText;
    public IconButton prevRowButton;
    public IconButton nextRowButton;

    /**
     * Fixed status key handed to the action bar, and to addActionButton in portrait only when
     * hasExtraView is true.
     */
    public final String settingsTag;

    public ViewGroup contentContainer;
    public ViewGroup synevelContent;

    public final StyleState bgColors;
    public final ValueProvider contentText;
    /**
     * Only one of three conditions in setSwitchEnabled; the switch button is enabled only when
     * this, the caller's flag and !isReadOnly all hold.
     */
    public final boolean canSwitchView;
    public final boolean hasExtraView;
    public final Registry tableModel;
    public TableRow headerRow;
    public TableRow valueRow;
    public final View focusCatcher;
    /**
     * Read once from the model and used as the length of valueViews, columnHeaders and cells, so
     * every column index passed around must stay below it.
     */
    public final int columnCount;
    /**
     * Horizontal gap of 5dp rounded to whole pixels, handed to the model's column width
     * computation.
     */
    public final int cellSpacing;
    /**
     * Two 6dp paddings, each truncated to whole pixels before adding; at a density of 1.5 each is
     * 9px, the total is 18px, and a 720px screen gives a contentWidth of 702px.
     */
    public final int paddingTotal;
    public int contentWidth;
    public int screenWidth;
    /**
     * Per-column weights from the model, used as TableRow layout weights with a width of 0. A
     * column whose value is 0 or less gets views created, but they are never added to the header
     * rows or to the data rows.
     */
    public int[] columnWidths;
    public ComplexScreenTitleBar mainBar;
    public TableOptionsDialog detailDialog;
    public FooterView footerBar;


    /**
     * Holds the searchFieldsVisible and columnHeadersVisible flags that decide whether valueRow
     * and headerRow are shown; onOptionsChanged replaces it with the options chosen in the dialog.
     */
    public TableOptions rowVisibility;
    /**
     * Detail-mode form items, one per column, refilled by showDetailView for the shown row; an
     * entry is null until the detail view has been built once.
     */
    public final MultiTextItem[] cells;
    /**
     * Filter views of the value row, one per column; collectCellValues reads filter values from
     * them, and a column without a filter holds an empty LinearLayout.
     */
    public View[] valueViews;
    /**
     * True when the model's screen type is 37. In that case cell views get no value-change
     * listeners, the switch button stays disabled, and row selection sends timed events instead of
     * change events.
     */
    public final boolean isReadOnly;
    /**
     * Row of the focused cell for a short time only: the constructor resets it to -1 before
     * returning, and onLastCell clears it again on the next pass of the message queue.
     */
    public int pendingRow;
    /**
     * Number of children at the start of rowsLayout that are not data or group rows. It is 2 when
     * valueRow and headerRow live inside rowsLayout (portrait without a fixed header) and 0
     * otherwise, so the row at ItemIndex position p is child p + rowOffset.
     */
    public int rowOffset;
    /**
     * Row chosen by a previous or next click in detail mode; the runnable posted by onClick reads
     * it later, so it must be a field rather than a local.
     */
    public int targetRow;
    /**
     * Set by isSearchable to the failing row that comes earliest in ItemIndex order, or -1 when
     * every pending value passes.
     */
    public int invalidRowIdx;
    /**
     * True while the detail form is shown. onEnter sets it from the model's detail flag, and
     * onComplete clears it on the next pass of the message queue.
     */
    public boolean editMode;
    /**
     * Row id this view treats as selected, or -1 for none. It is kept apart from the model's own
     * selected row, and the methods below compare the two.
     */
    public int selectedRow;
    /**
     * Cell to focus once the rows are laid out. onGlobalLayout consumes it and sets it to null
     * when the focus move succeeds.
     */
    public CellRef pendingFocusCell;
    /**
     * Cell containers indexed first by model row id and then by column. onItemInserted and
     * onItemRemoved insert and remove whole rows so the indexes stay aligned with the model, and
     * updateRowTags then rewrites the position tags.
     */
    public List<List<ViewGroup>> rowGroups;

    /**
     * Rows inserted and removed since the last onClose; onOpen rebuilds every row view when either
     * count is above zero.
     */
    public int addedRowCount, removedRowCount;

    /**
     * Text of cells that failed validation or have not yet been validated, keyed by
     * TableUtil.cellKey(row, column); isSearchable reads the column back as the text after the
     * first underscore of a key.
     */
    public Hashtable<String, String> pendingValues;

    /**
     * Order matters here: column widths and rowVisibility must exist before buildHeaders,
     * rowGroups must be filled by buildRows before layoutRows, and headerRow and valueRow must be
     * detached before they are added again at the place rowOffset implies.
     */
    public TableScreenView(View view, MapDataSource dataSource, boolean isPortrait, AbstractScreen abstractScreen, Refreshable refreshable, StartupDelegate startupDelegate, ScreenSize screenSize) {
        super(view, dataSource, isPortrait, abstractScreen, refreshable, startupDelegate);
        // Default only; the layout branches below set rowOffset again to 0 or 2.
        rowOffset = 2;
        pendingRow = -1;
        invalidRowIdx = -1;
        editMode = false;
        pendingFocusCell = null;
        pendingValues = new Hashtable<>();
        rowGroups = new ArrayList<>();

        addedRowCount = 0;
        removedRowCount = 0;
        dataLoaded = false;
        setContentDescription("TableScreenView");

        ClientProxy helper = ClientProxy.getInstance();
        // Throws a NullPointerException if the client helper is not set yet, so construction fails
        // before any view is built.
        Objects.requireNonNull(helper.helper);
        settingsTag = "table-settings";
        // The data source must be a Registry; any other MapDataSource makes this cast throw a
        // ClassCastException.
        tableModel = (Registry) dataSource;
        bgColors = tableModel.getStyleState();
        contentText = tableModel.getValueProvider();
        selectedRow = tableModel.getSelectedRow();
        isReadOnly = tableModel.getScreenType() == 37;
        screenWidth = screenSize.width;

        ScreenUtils.dpToPx(1.0F);

        cellSpacing = Math.round(ScreenUtils.dpToPx(5.0F));
        paddingTotal = ((int) ScreenUtils.dpToPx(6.0F)) + ((int) ScreenUtils.dpToPx(6.0F));

        focusCatcher = StyleDrawables.createDummyLayout();
        focusCatcher.setFocusable(true);

        columnCount = tableModel.getColumnCount();
        valueViews = new View[columnCount];
        columnHeaders = new TableColumnHeader[columnCount];
        cells = new MultiTextItem[columnCount];

        // The saved focus row is read here and read again below from the same model call, so
        // pendingRow ends up as the focused cell's row, or -1 when no cell is focused.
        CellRef savedFocus = tableModel.getFocusedCell();
        if (savedFocus != null) {
            pendingRow = savedFocus.row;
        }

        contentWidth = screenWidth - paddingTotal;
        pendingFocusCell = tableModel.getInitialFocusCell();
        pendingRow = tableModel.getFocusedCell() != null ? tableModel.getFocusedCell().row : -1;

        canSwitchView = tableModel.isSwitchViewAllowed();
        hasExtraView = tableModel.hasSettings();

        // A width of -1 and a height of -2 are MATCH_PARENT and WRAP_CONTENT; both header rows
        // share these params, with a border-width margin above and below.
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(-1, -2);
        rowParams.bottomMargin = rowParams.topMargin = Dimens.borderWidth;
        headerRow = new TableRow(getContext());
        headerRow.setLayoutParams(rowParams);
        headerRow.setPadding(0, Dimens.borderWidth, 0, Dimens.borderWidth);
        headerRow.setBackgroundColor(bgColors.getSpacing());

        valueRow = new TableRow(getContext());
        valueRow.setLayoutParams(rowParams);

        // Passing this as the Scorer lets the model measure text through score() when it weighs
        // the columns.
        columnWidths = tableModel.computeColumnWidths(contentWidth, cellSpacing, this);
        // Initial visibility of the search row and the header row comes from the model's two
        // enable flags.
        rowVisibility = new TableOptions(tableModel.isSearchRowEnabled(), tableModel.isHeaderRowEnabled());
        buildHeaders(false);

        for (int rowIdx = 0; rowIdx < rowGroups.size(); rowIdx++) {
            for (int colIdx = 0; colIdx < columnCount; colIdx++) {
                try {
                    validateAndStoreCell(rowIdx, colIdx, tableModel.getCellValue(rowIdx, colIdx));
                } catch (PositionException unused) {
                }
            }
        }

        View scrollView;
        // In portrait the title bar doubles as the action bar; its settings icons and settingsTag
        // are given only when the model has settings.
        if (portrait) {
            Bitmap new_table = (Bitmap) theme.getDetailIcon(false);
            Bitmap new_table_ack = (Bitmap) theme.getDetailIcon(true);
            Bitmap show_list = (Bitmap) theme.getSettingsIcon(false);
            Bitmap show_list_ack = (Bitmap) theme.getSettingsIcon(true);

            if (hasExtraView) {
                mainBar = addActionButton(new_table, new_table_ack, show_list, show_list_ack, settingsTag, this, this);
            } else {
                mainBar = addActionButton(new_table, new_table_ack, null, null, null, this, this);
            }

            headerBar = mainBar;
            headerBar.setSwitchViewButtonEnabled(false);
            actionBar = mainBar;

            // With a fixed header, the scroll view sits inside contentContainer and rows go into
            // its inner content, so the header rows stay outside the scrolling area and rowOffset
            // is 0.
            if (tableModel.hasFixedHeader()) {
                contentContainer = StyleDrawables.createSimpleContentLayout();
                addView(contentContainer);
                scrollView = StyleDrawables.createSimpleScrollView(tableModel);
                synevelContent = (ViewGroup) scrollView.findViewById(com.zenlaro.client.android.app.R.id.SynevelScreenContent);
                contentContainer.addView(scrollView);
                rowOffset = 0;
            } else {
                // Without a fixed header, the scroll view's inner content itself becomes
                // contentContainer and synevelContent stays null; the header rows then go into
                // rowsLayout and scroll with the data, so rowOffset is 2.
                scrollView = StyleDrawables.createSimpleScrollView(tableModel);
                addView(scrollView);
                contentContainer = (ViewGroup) scrollView.findViewById(com.zenlaro.client.android.app.R.id.SynevelScreenContent);
                rowOffset = 2;
            }
        } else {
            // In landscape the header bar holds the switch button, the footer bar holds the
            // settings button, and the layout always uses the fixed-header arrangement with
            // rowOffset 0.
            HeaderBar newHeader = createHeaderBar(tableModel);
            headerBar = newHeader;
            Bitmap new_table = (Bitmap) theme.getDetailIcon(false);
            Bitmap new_table_ack = (Bitmap) theme.getDetailIcon(true);
            newHeader.switchViewButton.setBackgroundBitmaps(new_table, new_table_ack);
            headerBar.setSwitchViewButtonEnabled(false);
            headerBar.setSwitchViewButtonListener(this);

            FooterBar newFooter = getFooterBar();
            footerBar = newFooter;
            actionBar = newFooter;
            newFooter.showImages((Bitmap) theme.getSettingsIcon(false), (Bitmap) theme.getSettingsIcon(true));
            actionBar.setActionButtonListener(this);

            contentContainer = StyleDrawables.createSimpleContentLayout();
            addView(contentContainer);
            scrollView = StyleDrawables.createSimpleScrollView(tableModel);
            synevelContent = (ViewGroup) scrollView.findViewById(com.zenlaro.client.android.app.R.id.SynevelScreenContent);
            contentContainer.addView(scrollView);
            rowOffset = 0;
        }

        // Both inserts use index 0, so in portrait the final order starts with mainBar and then
        // the question text; this is why the header rows are later added at index 2 in portrait
        // and at index 1 in landscape.
        questionText = createQuestionText(tableModel.getQuestionText());
        contentContainer.addView(questionText, 0);

        if (portrait) {
            contentContainer.addView(mainBar, 0);
        }
        actionBar.showStatus(hasExtraView, settingsTag);

        // The permission requests are read now but handled only in a task posted at the end of the
        // constructor.
        String[] answer = tableModel.getPermissionRequests();
        rowsLayout = new LinearLayout(getContext());
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        rowsLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        rowsLayout.setVisibility(View.VISIBLE);
        // This listener drives onGlobalLayout, which moves focus to pendingFocusCell after layout;
        // onDetached removes it.
        rowsLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // synevelContent is the inner content of the scroll view. When it exists, the rows scroll
        // inside it and the header rows stay outside.
        if (synevelContent != null) {
            synevelContent.addView(rowsLayout);
        } else {
            contentContainer.addView(rowsLayout);
        }

        detailLayout = new LinearLayout(getContext());
        detailLayout.setOrientation(LinearLayout.VERTICAL);
        detailLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        detailLayout.setVisibility(View.GONE);
        contentContainer.addView(detailLayout);

        View focusTarget = new View(getContext());
        focusTarget.setFocusable(true);
        focusTarget.setOnFocusChangeListener(new KeyboardFocusListener(this));

        // Creates a cell container for every model row; this must happen once, before layoutRows,
        // because addRowView takes its containers from rowGroups.
        buildRows(false);
        if (portrait) {
            mainBar.setVisibility(tableModel.isTitleBarVisible() ? View.VISIBLE : View.GONE);
        }

        // When rowOffset is 2, removeAllRows puts valueRow and headerRow back into rowsLayout. The
        // next two blocks detach them again, because adding a view that already has a parent
        // throws IllegalStateException.
        removeAllRows();
        if (headerRow != null) {
            ViewParent rowParent = headerRow.getParent();
            if (rowParent != null && rowParent instanceof ViewGroup) {
                ((ViewGroup) rowParent).removeView(headerRow);
            }
        }

        if (valueRow != null) {
            ViewParent rowParent = valueRow.getParent();
            if (rowParent != null && rowParent instanceof ViewGroup) {
                ((ViewGroup) rowParent).removeView(valueRow);
            }
        }

        // The value row goes first and the header row second, matching the order removeAllRows
        // uses, so the filter fields sit above the column titles.
        if (portrait && !tableModel.hasFixedHeader()) {
            rowsLayout.addView(valueRow);
            rowsLayout.addView(headerRow);
        } else {
            // Both rows use the same index, so the value row pushes the header row down and ends
            // up above it; in portrait, index 2 places them after mainBar and the question text.
            contentContainer.addView(headerRow, portrait ? 2 : 1);
            contentContainer.addView(valueRow, portrait ? 2 : 1);
        }

        // Appends the data and group rows after the header rows, then assignEditorActions sets IME
        // actions on the editors just added.
        layoutRows();
        assignEditorActions();

        // The switch button starts enabled only when the model already has a selected row.
        setSwitchEnabled(tableModel.getSelectedRow() != -1);
        if (pendingRow >= 0) {
            pendingRow = -1;
        }

        // Posting runs the permission request on the view's message queue after construction has
        // finished.
        if (answer != null) {
            post(new PermissionRequestTask(this, answer));
        }
    }

    /**
     * Returns the option labels of a cell in model order, or null when the options cannot be read;
     * any exception, including one while copying, is swallowed and whatever has been built so far
     * is returned.
     */
    public static String[] getCellOptions(int rowIdx, int colIdx, Registry model) {
        String[] labels = null;
        try {
            OptionItem[] optionItems = model.getCellOptions(rowIdx, colIdx);
            labels = new String[optionItems.length];

            for (int idx = 0; idx < optionItems.length; idx++) {
                labels[idx] = optionItems[idx].label;
            }
        } catch (Exception ignored) {
        }
        return labels;
    }

    @Override
    public boolean setSelectable(boolean selectable) {
        return isSearchable();
    }

    /**
     * Acts as the check before the screen may be left. In detail mode it first commits the focused
     * cell and stops at the first invalid form cell. It then checks every entry of pendingValues
     * and, on a failure, selects the earliest failing row and shows a toast. It returns true only
     * when nothing is invalid.
     */
    @Override
    public boolean isSearchable() {
        if (tableModel.isDetailMode()) {
            commitFocusedCell();
            boolean allValid = true;
            for (int idx = 0; idx < columnCount; idx++) {
                MultiTextItem multiTextItem = cells[idx];
                if (multiTextItem != null) {
                    View valueView = multiTextItem.getValueView();

                    if (valueView instanceof ErrorReportable) {
                        // Only a cell that is both ErrorReportable and BoxEventListener can stop
                        // the loop; an invalid cell of any other type is passed over.
                        if (!((ErrorReportable) valueView).isValid() && valueView instanceof BoxEventListener) {
                            BoxEventListener box = (BoxEventListener) valueView;
                            // The focus move is posted, so it runs after the current event has
                            // been handled.
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    box.focusInput();
                                }
                            });
                            allValid = false;
                            break;
                        }
                    }
                }
            }
            if (!allValid) {
                FooterBar footer = getFooterBar();
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Unpresses the footer OK button on the next pass of the message queue,
                        // since the screen is not left.
                        footer.setOkButtonPressed(false);
                    }
                });
                return false;
            }
        }
        // Reset on each call, so a row found by an earlier check does not carry over.
        invalidRowIdx = -1;
        String invalidKey = null;

        if (pendingValues.size() != 0) {
            Enumeration<String> keyIter = pendingValues.keys();
            while (keyIter.hasMoreElements()) {
                try {
                    String key = keyIter.nextElement();
                    // A PositionException from any lookup for this key skips the key, so it counts
                    // as neither valid nor invalid.
                    int rowIdx = TableUtil.parseCellIndex(key, true);
                    int colIdx = TableUtil.parseCellColumn(key);
                    String storedValue = pendingValues.get(key);
                    byte constraint = tableModel.getConstraint(rowIdx, colIdx);
                    boolean editable = tableModel.isEditable(rowIdx, colIdx);
                    String[] validValues = getCellOptions(rowIdx, colIdx, tableModel);

                    // Constraint 21 is an integer range check. Text that does not parse is taken
                    // as the minimum and so passes: with min 1 and max 10, "abc" becomes 1 and is
                    // valid, while "12" fails.
                    if (constraint == 21) {
                        int min = tableModel.getMinValue(rowIdx, colIdx);
                        int max = tableModel.getMaxValue(rowIdx, colIdx);
                        int intVal;

                        try {
                            intVal = Integer.parseInt(storedValue);
                        } catch (NumberFormatException ignored) {
                            intVal = min;
                        }

                        if (intVal >= min && intVal <= max) {
                            continue;
                        }

                    } else if (ScreenSearchHelper.validateInput(storedValue, constraint, editable, validValues) || rowIdx == -1) {
                        continue;
                    }

                    // Keeps the failing row that comes first in ItemIndex order. With failing rows
                    // 7 and 3 at positions 5 and 2, row 3 wins. A later key of the same row ties
                    // and is skipped, and since Hashtable order is not fixed, which column of that
                    // row wins can vary.
                    if (invalidRowIdx == -1) {
                        invalidRowIdx = rowIdx;
                    } else {
                        ItemIndex itemIndex = tableModel.getItemIndex();

                        if (itemIndex.indexOf(invalidRowIdx) <= itemIndex.indexOf(rowIdx)) {
                            continue;
                        }

                        invalidRowIdx = rowIdx;
                    }

                    invalidKey = key;
                } catch (PositionException ignored) {
                }
            }

            // In detail mode, if the failing row is the one shown, focus goes to its failing
            // column and the check stops. Otherwise an Option leaves the detail view and
            // onComplete restores the list before the failing row is selected there.
            if (invalidRowIdx != -1) {
                if (tableModel.isDetailMode()) {
                    if (invalidRowIdx == tableModel.getSelectedRow()) {
                        // The column is the text after the first underscore of the key, so with a
                        // key ending in "_3", column 3 is focused.
                        int targetCol = Integer.parseInt(invalidKey.substring(invalidKey.indexOf("_") + 1));

                        MultiTextItem targetItem = cells[targetCol];
                        if (targetItem != null) {
                            View valueView = targetItem.getValueView();

                            if (valueView instanceof ErrorReportable) {
                                if (!((ErrorReportable) valueView).isValid() && valueView instanceof BoxEventListener) {
                                    BoxEventListener box = (BoxEventListener) valueView;
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            box.focusInput();
                                        }
                                    });
                                }
                            }
                        }

                        return false;
                    }

                    Option option = new Option(tableModel.getScreenId(), true);
                    listener.sendRecord(option);
                    onComplete();
                }

                // Marks the failing row as selected in the model, then posts a switch-button
                // enable and a toast built from the "table-invalid-fields" text.
                tableModel.markRowSelected(invalidRowIdx);
                post(new Runnable() {
                    @Override
                    public void run() {
                        setSwitchEnabled(true);
                        CustomToast.show(getContext(), resources.getText("table-invalid-fields"), tableModel.getToastStyle(), 1);
                    }
                });

                return false;
            }
        }

        return true;
    }

    @Override
    public void onIconButtonClick(IconButton view) {
        // Routes the previous and next icon buttons through the same handler as their text labels.
        onClick(view);
    }

    /**
     * In list mode the column widths are recomputed for the new screen width. The existing header
     * views and cell containers get new layout params (layoutOnly true), the rows are re-added,
     * and the selected row gets focus back. In detail mode only the keyboard is hidden. Both modes
     * end by refreshing the detail view.
     */
    @Override
    public void applyLayout(ScreenSize screenSize) {
        if (!tableModel.isDetailMode()) {
            KeyboardUtils.hideCurrentKeyboard();
            screenWidth = screenSize.width;
            contentWidth = screenWidth - paddingTotal;
            columnWidths = tableModel.computeColumnWidths(contentWidth, cellSpacing, this);
            buildHeaders(true);
            removeAllRows();
            buildRows(true);
            layoutRows();

            if (selectedRow != -1) {
                TableRowView rowView = findRowView(selectedRow);
                if (rowView != null) {
                    rowView.requestFocus();
                }
            }
        } else {
            KeyboardUtils.hideCurrentKeyboard();
        }
        refreshDetail();
    }

    @Override
    public void onViewAttached(View view) {
        // Hands focus moves for the attached view to TableUtil, giving it the current mode, the
        // rows, the detail cells and the selected row.
        TableUtil.moveFocus(editMode, true, rowsLayout, view, cells, tableModel, selectedRow);
    }

    /**
     * Clears rowsLayout so layoutRows can add rows again. Each row is emptied first, which
     * detaches the cell containers that rowGroups keeps for reuse; a container still inside an old
     * row could not be added to a new one. The *InLayout removals do not request a new layout by
     * themselves.
     */
    public final void removeAllRows() {
        if (rowsLayout == null) {
            return;
        }
        int childCount = rowsLayout.getChildCount();
        for (int idx = 0; idx < childCount; idx++) {
            if (rowsLayout.getChildAt(idx) instanceof TableRowView) {
                ((TableRowView) rowsLayout.getChildAt(idx)).removeAllViewsInLayout();
            }
        }

        rowsLayout.removeAllViewsInLayout();
        // The value row and the header row live in rowsLayout when rowOffset is 2, so they are
        // added back in front of the data rows.
        if (rowOffset == 2) {
            rowsLayout.addView(valueRow);
            rowsLayout.addView(headerRow);
        }
    }

    @Override
    public void onCellUpdated(int rowIdx, int colIdx) {
        try {
            validateAndStoreCell(rowIdx, colIdx, tableModel.getCellValue(rowIdx, colIdx));
        } catch (PositionException ignored) {
        }

        if (editMode && rowIdx == tableModel.getSelectedRow()) {
            MultiTextItem targetItem;
            int len = cells.length;
            int idx = 0;

            // Searches the detail items for the one tagged with this row and column; when none
            // matches, targetItem is null when it is passed on.
            while (true) {
                if (idx >= len) {
                    targetItem = null;
                    break;
                }
                targetItem = cells[idx];
                Object tag = targetItem.getTag();
                if (tag != null && tag instanceof Coordinate) {
                    Coordinate coord = (Coordinate) tag;
                    if (coord.row == rowIdx && coord.column == colIdx) {
                        break;
                    }
                }
                idx++;
            }

            TableUtil.bindRowCells(targetItem, tableModel, rowIdx, colIdx, eventSink, tracker);
        }

        // rowGroups is indexed by row id, so this needs a container list for rowIdx.
        ViewGroup cellGroup = rowGroups.get(rowIdx).get(colIdx);
        TableUtil.bindRow(cellGroup, tableModel, rowIdx, colIdx, eventSink, tracker);
    }

    /**
     * Walks the data rows from the bottom up and the columns right to left, so the first focusable
     * editor met is the last one in reading order. That editor gets Done and every other editor
     * gets Next. With editors A and B in the first row and C in the second, C gets Done and B and
     * A get Next. All of them report to onEditorAction.
     */
    public final void assignEditorActions() {
        boolean hasFocusableEditText = false;
        int startRow = rowsLayout.getChildCount() - 1;

        // Stopping at rowOffset keeps the value row and the header row out of the walk.
        for (; startRow >= rowOffset; startRow--) {
            if (rowsLayout.getChildAt(startRow) instanceof TableRowView) {
                TableRow focusRow = (TableRowView) rowsLayout.getChildAt(startRow);
                // Stopping before index 1 skips the focus dummy at child 0; child 0 of each
                // container is the value view, since createRowCell adds it first.
                for (int idx = focusRow.getChildCount() - 1; idx >= 1; idx--) {
                    View targetEdit = ((ViewGroup) focusRow.getChildAt(idx)).getChildAt(0);
                    if (targetEdit instanceof TableEditText) {
                        TableEditText tableEditText = (TableEditText) targetEdit;
                        if (tableEditText.isFocusable() && !hasFocusableEditText) {
                            ViewStyles.setImeAction(tableEditText, EditorInfo.IME_ACTION_DONE);
                            hasFocusableEditText = true;
                        } else {
                            ViewStyles.setImeAction(tableEditText, EditorInfo.IME_ACTION_NEXT);
                        }

                        tableEditText.setOnEditorActionListener(this);
                    } else if (targetEdit instanceof StepperField) {
                        // For a stepper only its inner text field takes an IME action and the
                        // editor listener.
                        StepperItem stepperField = (StepperField) targetEdit;
                        if (stepperField.getStepperEditText() != null) {
                            AutoCompleteTextView stepperText = stepperField.getStepperEditText();
                            if (stepperText.isFocusable() && !hasFocusableEditText) {
                                ViewStyles.setImeAction(stepperText, EditorInfo.IME_ACTION_DONE);
                                hasFocusableEditText = true;
                            } else {
                                ViewStyles.setImeAction(stepperText, EditorInfo.IME_ACTION_NEXT);
                            }

                            stepperText.setOnEditorActionListener(this);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSwitchViewClicked() {
        if (editMode) {
            commitFocusedCell();
            int cellLength = cells.length;
            for (int idx = 0; idx < cellLength; idx++) {
                MultiTextItem cell = cells[idx];
                if (cell != null) {
                    View valueView = cell.getValueView();
                    if (valueView != null) {
                        Object tag = valueView.getTag();
                        if (tag != null && tag instanceof Coordinate) {
                            Coordinate coord = (Coordinate) tag;

                            if (valueView instanceof ValidatedEditText) {
                                // Runs the same validation as other edits: a failing text is
                                // stored in pendingValues and a passing one removes its entry.
                                validateAndStoreCell(coord.row, coord.column, ((ValidatedEditText) valueView).getText().toString());
                            } else if (valueView instanceof StepperItem) {
                                StepperItem stepperItem = (StepperItem) valueView;
                                // A valid stepper stores its value through the focus-change
                                // path; otherwise it goes through the value-change path. Both
                                // paths put the value into pendingValues.
                                if (stepperItem.isValid()) {
                                    onFieldFocusChanged(valueView, stepperItem.getValue());
                                } else {
                                    onFieldValueChanged(valueView, stepperItem.getValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        KeyboardUtils.hideCurrentKeyboard();

        post(new Runnable() {
            @Override
            public void run() {
                Option option = new Option(TableScreenView.this.tableModel.getScreenId());
                TableScreenView.this.listener.sendRecord(option);
            }
        });
    }

    /**
     * Builds the list-mode container of one cell: a vertical LinearLayout weighted by
     * widths[colIdx] that holds the value view from TableUtil followed by a label PickerButton.
     * Every field type gets this as its select listener, but value-change listeners are added only
     * when the screen is not read-only. Tags give each view its cell position and row id.
     */
    public final ViewGroup createRowCell(int rowIdx, int colIdx, int[] widths) {
        View valueView = TableUtil.createValueView(getContext(), tablet, tableModel, rowIdx, colIdx, eventSink, tracker, pendingValues, this, navigator, TextMetrics.bodyLineHeight);
        TableUtil.tagCellPosition(valueView, rowIdx, colIdx);
        valueView.setTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx, Integer.valueOf(rowIdx));
        // Long presses on any cell go to onLongClick, which toggles the row's selection.
        valueView.setOnLongClickListener(this);

        if (valueView instanceof TableEditText) {
            if (!isReadOnly) {
                ((TableEditText) valueView).setValueChangeListener(this);
            }

            ((TableEditText) valueView).setTableFieldSelectListener(this);
        } else if (valueView instanceof ImageTextButton) {
            if (!isReadOnly) {
                ((ImageTextButton) valueView).setValueChangeListener(this);
            }

            ((ImageTextButton) valueView).setTableFieldSelectListener(this);
        } else if (valueView instanceof TableFieldButton) {
            if (!isReadOnly) {
                ((TableFieldButton) valueView).setValueChangeListener(this);
            }

            ((TableFieldButton) valueView).setTableFieldSelectListener(this);
        } else if (valueView instanceof CheckableField) {
            if (!isReadOnly) {
                ((CheckableField) valueView).setValueChangeListener(this);
            }

            ((CheckableField) valueView).setTableFieldSelectListener(this);
        } else if (valueView instanceof DateField) {
            if (!isReadOnly) {
                ((DateField) valueView).setValueChangeListener(this);
            }

            ((DateField) valueView).setTableFieldSelectListener(this);
        } else if (valueView instanceof DropDownField) {
            if (!isReadOnly) {
                ((DropDownField) valueView).setValueChangeListener(this);
            }

            ((DropDownField) valueView).setTableFieldSelectListener(this);
        } else if (valueView instanceof StepperField) {
            if (!isReadOnly) {
                ((StepperField) valueView).setValueChangeListener(this);
            }

            StepperField stepperField = (StepperField) valueView;
            stepperField.setOnLongClickListener(this);
            stepperField.setTableFieldSelectListener(this);
        } else if (valueView instanceof PickerButton) {
            PickerButton pickerButton = (PickerButton) valueView;
            pickerButton.setTableFieldSelectListener(this);
            pickerButton.setOnLongClickListener(this);
            if (!isReadOnly) {
                pickerButton.setValueChangeListener(this);
            }
        } else {
            // Any other view gets only a click listener, and onClick then routes cell-tagged views
            // to onViewToggled.
            valueView.setOnClickListener(this);
        }

        boolean editable = false;
        // Width 0 with a weight means the row shares its width by weight; with weights 2 and 1 the
        // first column gets two thirds and the second one third.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, -2, widths[colIdx]);
        layoutParams.leftMargin = layoutParams.topMargin = layoutParams.rightMargin = layoutParams.bottomMargin = Dimens.borderWidth;

        // These defaults stay when the model lookups fail: top alignment and constraint 0. An
        // editable lookup that fails leaves editable false, so the view is tagged as read-only.
        byte alignment = 1;
        byte constraint = 0;

        try {
            alignment = tableModel.getVerticalAlignment(rowIdx, colIdx);
            constraint = tableModel.getConstraint(rowIdx, colIdx);

            try {
                editable = tableModel.isEditable(rowIdx, colIdx);
            } catch (PositionException ignored) {
            }
        } catch (PositionException ignored) {
        }

        valueView.setTag(com.zenlaro.client.android.app.R.id.tag_constraint, Byte.valueOf(constraint));
        valueView.setTag(com.zenlaro.client.android.app.R.id.tag_editfield_readonly, Boolean.valueOf(!editable));

        LinearLayout valueContainer = new LinearLayout(getContext());
        TableUtil.tagCellPosition(valueContainer, rowIdx, colIdx);

        // Alignment 0 is centered, 1 is top and 2 is bottom; any other value leaves the layout
        // gravity at its default.
        if (alignment == 0) {
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            valueContainer.setGravity(Gravity.CENTER_VERTICAL);
        } else if (alignment == 1) {
            layoutParams.gravity = Gravity.TOP;
            valueContainer.setGravity(Gravity.TOP);
        } else if (alignment == 2) {
            layoutParams.gravity = Gravity.BOTTOM;
            valueContainer.setGravity(Gravity.BOTTOM);
        }

        valueContainer.setOrientation(LinearLayout.VERTICAL);
        valueContainer.setLayoutParams(layoutParams);
        valueContainer.setTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx, Integer.valueOf(rowIdx));
        valueContainer.addView(valueView);

        // The label cell gets the same position and row tags as the value view, so callbacks from
        // either one resolve to the same cell.
        PickerButton pickerButton = TableUtil.createLabelCell(getContext(), tableModel, rowIdx, colIdx, constraint, null, null, null);
        pickerButton.setTableFieldSelectListener(this);

        TableUtil.tagCellPosition(pickerButton, rowIdx, colIdx);
        pickerButton.setTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx, Integer.valueOf(rowIdx));

        valueContainer.addView(pickerButton);
        // The label accepts value changes only for picker-type constraints.
        if (AnswerTypes.isPickerType(constraint)) {
            pickerButton.setValueChangeListener(this);
        }

        // Matches the heights of the value view and the label so both parts of the cell line up.
        TableUtil.syncRowHeights(valueView, pickerButton);
        return valueContainer;
    }

    @Override
    public void onLeave(int rowIdx) {
        if (!tableModel.isDetailMode()) {
            setSwitchEnabled(false);
            selectedRow = -1;
            int rowCount = rowsLayout.getChildCount();

            for (int idx = 0; idx < rowCount; idx++) {
                View rowView = rowsLayout.getChildAt(idx);
                if (rowView instanceof TableRowView && (Integer) rowView.getTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx) != null) {
                    ((TableRowView) rowView).updateSelection(false);
                }
            }
        }
    }

    /**
     * Rebuilds the detail form for one row. The navigation bar is inflated once and afterwards
     * only detached and reused. Each column gets a MultiTextItem from header text, sub text, value
     * view and text cell, and it is stored in cells. Lookups that fail fall back to defaults after
     * printing the stack trace. Finally the IME actions are set so the last editable text field
     * gets Done.
     */
    public final void showDetailView(int rowIdx) {
        if (detailLayout != null) {
            detailLayout.removeAllViewsInLayout();
        }

        if (navigationLayout == null) {
            navigationLayout = (LinearLayout) Logger.inflate(com.zenlaro.client.android.app.R.layout.table_form_navigation_linear_layout, null);
            Point2 style = tableModel.getNavigationStyle();

            prevRowText = (TextView) navigationLayout.findViewById(com.zenlaro.client.android.app.R.id.TablePrevRowText);
            ViewStyles.applyTextStyle(prevRowText, style);
            prevRowText.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            prevRowText.setText(resources.getText("command-previous-row"));
            prevRowText.setLines(2);
            prevRowText.setEllipsize(TextUtils.TruncateAt.END);
            prevRowText.setOnClickListener(this);

            nextRowText = (TextView) navigationLayout.findViewById(com.zenlaro.client.android.app.R.id.TableNextRowText);
            ViewStyles.applyTextStyleWithGravity(nextRowText, style, (byte) 0, style.color);
            nextRowText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            nextRowText.setText(resources.getText("command-next-row"));
            nextRowText.setLines(2);
            nextRowText.setEllipsize(TextUtils.TruncateAt.END);
            nextRowText.setOnClickListener(this);

            prevRowButton = (IconButton) navigationLayout.findViewById(com.zenlaro.client.android.app.R.id.TablePrevRowImageButton);
            prevRowButton.setContentDescription("TS_PREVIOUS");
            prevRowButton.setBackgroundBitmaps((Bitmap) theme.getPreviousIcon(false), (Bitmap) theme.getPreviousIcon(true));
            prevRowButton.setOnIconButtonClickListener(this);

            nextRowButton = (IconButton) navigationLayout.findViewById(com.zenlaro.client.android.app.R.id.TableNextRowImageButton);
            nextRowButton.setContentDescription("TS_NEXT");
            nextRowButton.setBackgroundBitmaps((Bitmap) theme.getNextIcon(false), (Bitmap) theme.getNextIcon(true));
            nextRowButton.setOnIconButtonClickListener(this);
        } else {
            // A reused bar must leave its old parent first, or adding it below would throw
            // IllegalStateException.
            if (navigationLayout.getParent() != null) {
                ((ViewGroup) navigationLayout.getParent()).removeView(navigationLayout);
            }
        }

        detailLayout.addView(navigationLayout);
        // Must come after the bar exists, since updateNavigationButtons uses its views without
        // checks.
        updateNavigationButtons();

        for (int colIdx = 0; colIdx < columnCount; colIdx++) {
            ValueTextView headerText = new ValueTextView(getContext());
            TableUtil.bindHeaderText(headerText, tableModel, colIdx);

            ValueTextView subText = new ValueTextView(getContext());
            TableUtil.bindSubText(subText, tableModel, colIdx);

            ValueTextView textCell = new ValueTextView(getContext());
            TableUtil.bindTextCell(textCell, tableModel, rowIdx, colIdx);

            View valueView = TableUtil.createCellView(getContext(), tablet, tableModel, rowIdx, colIdx, eventSink, tracker, this, navigator, this, this);
            // The column index tag lets later callbacks tell which form field a view belongs to.
            valueView.setTag(com.zenlaro.client.android.app.R.id.tag_view_index, Integer.valueOf(colIdx));

            String cellKey = TableUtil.cellKey(rowIdx, colIdx);
            // A held invalid text is shown again in place of the model value, so the user sees
            // what was typed rather than the last valid value.
            if (valueView instanceof TextView && pendingValues.containsKey(cellKey)) {
                ((TextView) valueView).setText(pendingValues.get(cellKey));
            } else if (valueView instanceof StepperItem && pendingValues.containsKey(cellKey)) {
                AutoCompleteTextView stepperText = ((StepperItem) valueView).getStepperEditText();
                if (stepperText != null) {
                    stepperText.setText(pendingValues.get(cellKey));
                }
            }

            byte cellAlignment;
            byte constraint;
            boolean multiline;
            int maxLength;
            byte inputType;
            byte labelPosition;
            byte displayMode;
            try {
                cellAlignment = tableModel.getLabelAlignment(rowIdx, colIdx);
            } catch (PositionException e) {
                e.printStackTrace();
                cellAlignment = 0;
            }

            try {
                constraint = tableModel.getConstraint(rowIdx, colIdx);
            } catch (PositionException e) {
                e.printStackTrace();
                constraint = 0;
            }

            try {
                tableModel.getCellLabel(rowIdx, colIdx);
            } catch (PositionException e) {
                e.printStackTrace();
            }

            try {
                tableModel.getCellHint(rowIdx, colIdx);
            } catch (PositionException e) {
                e.printStackTrace();
            }

            try {
                multiline = tableModel.isMultiline(rowIdx, colIdx);
            } catch (PositionException e) {
                e.printStackTrace();
                multiline = false;
            }

            try {
                maxLength = tableModel.getMaxLength(rowIdx, colIdx);
            } catch (PositionException e) {
                e.printStackTrace();
                maxLength = 0;
            }

            try {
                inputType = tableModel.getInputType(rowIdx, colIdx);
            } catch (PositionException e) {
                e.printStackTrace();
                inputType = 0;
            }

            try {
                labelPosition = tableModel.getLabelPosition(rowIdx, colIdx);
            } catch (PositionException e) {
                e.printStackTrace();
                labelPosition = 0;
            }

            try {
                displayMode = tableModel.getDisplayMode(rowIdx, colIdx);
            } catch (PositionException e) {
                e.printStackTrace();
                displayMode = 0;
            }

            MultiTextItem cellItem = new MultiTextItem(getContext(), (byte) tableModel.getScreenType(), cellAlignment, constraint, multiline, maxLength, inputType, headerText, subText, valueView, textCell, false, labelPosition, displayMode, tableModel.getStyleState(), false);
            TableUtil.tagCellPosition(cellItem, rowIdx, colIdx);
            detailLayout.addView(cellItem);

            // Missing margins fall back to zero on all sides; missing padding falls back to 1, 2,
            // 1, 2.
            EdgeInsets margin;
            try {
                margin = tableModel.getCellMargins(rowIdx, colIdx);
            } catch (PositionException ignored) {
                margin = new EdgeInsets((byte) 0, (byte) 0, (byte) 0, (byte) 0);
            }

            ViewStyles.applyMarginsToViews(margin, cellItem);

            EdgeInsets padding;

            try {
                padding = tableModel.getCellPadding(rowIdx, colIdx);
            } catch (PositionException ignored) {
                padding = new EdgeInsets((byte) 1, (byte) 2, (byte) 1, (byte) 2);
            }

            ViewStyles.applyPaddingToViews(padding, cellItem);
            // Overwrites the item of an earlier row, so cells always describes the row shown last.
            cells[colIdx] = cellItem;
        }

        if (cells != null) {
            boolean used = false;

            // Scans from the last column back, so the last editable text-like field with
            // constraint 0 to 5, 7 or 21 gets Done and this editor listener, and the earlier ones
            // get Next. For a stepper the test uses its inner text field.
            for (int colIdx = cells.length - 1; colIdx >= 0; colIdx--) {
                MultiTextItem cell = cells[colIdx];
                if (cell != null) {
                    try {
                        View valueView = cell.getValueView();

                        if (valueView != null) {
                            byte constraint = tableModel.getConstraint(rowIdx, colIdx);
                            boolean editable = tableModel.isEditable(rowIdx, colIdx);
                            if (editable && (constraint >= 0 && constraint <= 5 || constraint == 21 || constraint == 7) && editable) {
                                if (valueView instanceof StepperItem) {
                                    valueView = ((StepperItem) valueView).getStepperEditText();
                                }

                                if (valueView != null && valueView instanceof EditText && valueView.isFocusable()) {
                                    EditText editText = (EditText) valueView;
                                    if (!used) {
                                        editText.setOnEditorActionListener(this);
                                        ViewStyles.setImeAction(editText, EditorInfo.IME_ACTION_DONE);
                                        used = true;
                                    } else {
                                        ViewStyles.setImeAction(editText, EditorInfo.IME_ACTION_NEXT);
                                    }
                                }
                            }
                        }
                    } catch (PositionException ignored) {
                    }
                }
            }
        }
    }

    @Override
    public void onChoiceSelected(View view, Object selection) {
        if (view != null) {
            Object tag = view.getTag();
            if (tag != null && tag instanceof Coordinate) {
                // Views of a removed row carry this flag from onItemRemoved; a late callback from
                // them is dropped.
                if (view.getTag(com.zenlaro.client.android.app.R.id.tag_view_removed) != null) {
                    return;
                }

                Coordinate coordinate = (Coordinate) tag;
                int rowIdx = coordinate.row;
                int colIdx = coordinate.column;
                try {
                    short itemCode = tableModel.getItemCode(rowIdx, colIdx);
                    String itemKey = tableModel.getItemKey(rowIdx, colIdx);
                    byte eventType = tableModel.getEventType(rowIdx, colIdx);
                    String cellValue = TableUtil.readCellValue(tableModel, view, rowIdx, colIdx);

                    // In edit mode the list cell is rebuilt so it reflects the new value once the
                    // list is shown again. The text is held in pendingValues first, because
                    // createRowCell reads that map. The container is then replaced in rowGroups
                    // and in the row view at ItemIndex position plus rowOffset: position 3 with
                    // offset 2 is child 5.
                    if (editMode && rowsLayout != null) {
                        pendingValues.put(TableUtil.cellKey(rowIdx, colIdx), cellValue);
                        ViewGroup replacementGroup = createRowCell(rowIdx, colIdx, columnWidths);
                        rowGroups.get(rowIdx).set(colIdx, replacementGroup);

                        int rowPosition = tableModel.getItemIndex().indexOf(rowIdx);
                        TableRow tableRow = (TableRowView) rowsLayout.getChildAt(rowPosition + rowOffset);

                        // Starts at 1 to skip the focus dummy, and matches the container by the
                        // Coordinate tag of its first child.
                        for (int idx = 1; idx < tableRow.getChildCount(); idx++) {
                            Object cellTag = ((ViewGroup) tableRow.getChildAt(idx)).getChildAt(0).getTag();
                            if (cellTag != null && cellTag instanceof Coordinate) {
                                int cellRow = ((Coordinate) cellTag).row;
                                int cellCol = ((Coordinate) cellTag).column;
                                if (cellRow == rowIdx && cellCol == colIdx) {
                                    tableRow.removeViewAt(idx);
                                    tableRow.addView(replacementGroup, idx);
                                }
                            }
                        }
                    }

                    // An invalid value stays in pendingValues and no event is sent. A valid value
                    // is sent through createEvent with the cell's event type, and only then is its
                    // pending entry dropped.
                    if (!validateAndStoreCell(rowIdx, colIdx, cellValue)) {
                        return;
                    }

                    ChangeEvent changeEvent = new ChangeEvent(itemCode, itemKey, cellValue);
                    listener.enqueue(createEvent(eventType, changeEvent));
                    pendingValues.remove(TableUtil.cellKey(rowIdx, colIdx));
                } catch (PositionException | ArrayIndexOutOfBoundsException ignored) {
                }
            } else {
                onHeadersChanged(collectCellValues(false));
            }
        }
    }

    /**
     * Returns one filter value per column, and null where a column has no filter or none is
     * chosen; with reset true the fields are also cleared first. Drop-downs with icons map the
     * selected index 0, 1 or 2 to three fixed codes, and other indexes give null. Plain drop-downs
     * give the value of the selected column option.
     */
    public final String[] collectCellValues(boolean reset) {
        String[] values = new String[columnCount];
        int checkedOption;

        for (int colIdx = 0; colIdx < columnCount; colIdx++) {
            if (valueViews[colIdx] != null) {
                if (valueViews[colIdx] instanceof DropDownEditText) {
                    DropdownEditText dropdown = (DropdownEditText) valueViews[colIdx];
                    if (reset) {
                        dropdown.selectedIndex = 0;
                        dropdown.setText("");
                    }
                    checkedOption = dropdown.getSelectedAnswerItemIndex();

                    if (dropdown.useIcons) {
                        switch (checkedOption) {
                            case 0:
                                values[colIdx] = "CODE_CHKBOX_NOFILTER";
                                break;
                            case 1:
                                values[colIdx] = "CODE_CHKBOX_UNSELECTED";
                                break;
                            case 2:
                                values[colIdx] = "X";
                                break;
                        }
                    } else {
                        if (checkedOption >= 0) {
                            values[colIdx] = tableModel.getColumnOptions(colIdx)[checkedOption].value;
                        } else {
                            values[colIdx] = null;
                        }
                    }
                } else if (valueViews[colIdx] instanceof SearchField) {
                    if (reset) {
                        ((SearchField) valueViews[colIdx]).clear();
                    }

                    values[colIdx] = ((SearchField) valueViews[colIdx]).getSearchValue();
                } else if (valueViews[colIdx] instanceof DateEditText) {
                    if (reset) {
                        DateEditText dateField = (DateEditText) valueViews[colIdx];
                        dateField.setText("");
                        dateField.clearDate();
                        dateField.dateSet = false;
                    }
                    values[colIdx] = ((BaseDateField) valueViews[colIdx]).getDateAsString();
                }
            }
        }

        for (int idx = 0; idx < columnCount; idx++) {
            String cellValue = values[idx];
        }
        return values;
    }

    @Override
    public void onItemChecked(int colIdx, boolean enabled) {
        // A header sort tap: the keyboard is hidden and an IndexRange carrying the column index is
        // sent to the listener.
        System.out.println("onSortEvt: colIdx=" + colIdx);

        KeyboardUtils.hideCurrentKeyboard();

        IndexRange range = new IndexRange(tableModel.getScreenId(), colIdx);
        listener.enqueue(range);
    }

    /**
     * Returns the filter view for a column when the model defines one, with this as its
     * value-change and focus listener; otherwise it returns an empty LinearLayout, so every column
     * still has a view for the value row. PositionException from the model is left to the caller.
     */
    public final View createCellView(int colIdx, Point2 style, byte responseType, byte columnFlags, OptionItem[] options) throws PositionException {
        if (tableModel.hasFilter(colIdx)) {
            View view = TableUtil.createFilterView(getContext(), tableModel.getColumnTitle(colIdx), tableModel.getFilterStyle(), tableModel.getColumnDataType(colIdx), tableModel.getItemIndex().sorter.labels[colIdx], style, responseType, columnFlags, options, eventSink, tracker, tableModel.getFilterHint(colIdx), tableModel.getFilterFormat(colIdx), bgColors, contentText, tableModel);

            if (view instanceof SearchField) {
                SearchField searchField = (SearchField) view;
                searchField.setValueChangeListener(this);
                searchField.setSearchFieldFocusListener(this);
            } else if (view instanceof SearchEditText) {
                SearchEditText searchPanel = (SearchEditText) view;
                searchPanel.setValueChangeListener(this);
                searchPanel.setSearchFieldFocusListener(this);
            } else if (view instanceof DropdownEditText) {
                DropdownEditText dropDownPanel = (DropdownEditText) view;
                dropDownPanel.setValueChangeListener(this);
                dropDownPanel.setSearchFieldFocusListener(this);
            } else if (view instanceof DateEditText) {
                DateEditText datePanel = (DateEditText) view;
                datePanel.setValueChangeListener(this);
                datePanel.setSearchFieldFocusListener(this);
            }

            return view;
        } else {
            return new LinearLayout(getContext());
        }
    }

    @Override
    public void onOpen() {
        dataLoaded = false;
        tableModel.getRowCount();
        tableModel.getItemIndex().size();

        if (removedRowCount > 0 || addedRowCount > 0) {
            removeAllRows();
            layoutRows();
        }

        if (!editMode) {
            assignEditorActions();
            if (headerRow != null) {
                headerRow.setVisibility((!tableModel.isHeaderRowEnabled() || !rowVisibility.columnHeadersVisible) ? View.GONE : View.VISIBLE);
            }
        }

        if (editMode) {
            updateNavigationButtons();
        }
    }

    /**
     * Passing false for the row the model already has selected deselects it through onRowRemoved;
     * every other call selects through onRowAdded. With model row 4 selected, selectRow(4, false)
     * deselects and selectRow(4, true) selects again.
     */
    public final void selectRow(int rowIdx, boolean select) {
        if (tableModel.getSelectedRow() == rowIdx && !select) {
            onRowRemoved(rowIdx);
        } else {
            onRowAdded(rowIdx);
        }
    }

    /**
     * With layoutOnly false, one new container list per model row is appended to rowGroups, so
     * this may run only once or rows would be duplicated. With layoutOnly true, the existing
     * containers get fresh weights and gravity for new column widths, so rowGroups must already
     * hold an entry for every model row.
     */
    public final void buildRows(boolean layoutOnly) {
        tableModel.getRowCount();
        tableModel.getItemIndex().size();

        for (int rowIdx = 0; rowIdx < tableModel.getRowCount(); rowIdx++) {
            if (!layoutOnly) {
                ArrayList<ViewGroup> rowCells = new ArrayList<>();
                rowGroups.add(rowCells);

                for (int colIdx = 0; colIdx < columnCount; colIdx++) {
                    ViewGroup cellGroup = createRowCell(rowIdx, colIdx, columnWidths);
                    rowCells.add(cellGroup);
                }
            } else {
                List<ViewGroup> rowCells = rowGroups.get(rowIdx);
                for (int colIdx = 0; colIdx < columnCount; colIdx++) {
                    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(0, -2, columnWidths[colIdx]);
                    layoutParams.leftMargin = layoutParams.topMargin = layoutParams.rightMargin = layoutParams.bottomMargin = Dimens.borderWidth;

                    ViewGroup cellGroup = rowCells.get(colIdx);
                    if (cellGroup != null) {
                        byte alignment = 1;
                        try {
                            alignment = tableModel.getVerticalAlignment(rowIdx, colIdx);
                            tableModel.getConstraint(rowIdx, colIdx);
                            tableModel.isEditable(rowIdx, colIdx);
                        } catch (PositionException ignored) {
                        }

                        if (alignment == 0) {
                            layoutParams.gravity = Gravity.CENTER_VERTICAL;
                            ((LinearLayout) cellGroup).setGravity(Gravity.CENTER_VERTICAL);
                        } else if (alignment == 1) {
                            layoutParams.gravity = Gravity.TOP;
                            ((LinearLayout) cellGroup).setGravity(Gravity.TOP);
                        } else if (alignment == 2) {
                            layoutParams.gravity = Gravity.BOTTOM;
                            ((LinearLayout) cellGroup).setGravity(Gravity.BOTTOM);
                        }

                        cellGroup.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    public final void buildHeaders(boolean layoutOnly) {
        // Both rows are emptied first because every shown view is added again below.
        valueRow.removeAllViewsInLayout();
        headerRow.removeAllViewsInLayout();
        ArrayList<Byte> padding = new ArrayList<>();

        for (int idx = 0; idx < columnCount; idx++) {
            if (columnWidths[idx] > 0) {
                padding.add(Byte.valueOf(tableModel.getHeaderStyle(idx).y));
            }
        }

        // The largest y of the shown columns' header styles goes through ViewStyles.getThemeColor
        // and is given to every header as padPx, so all headers share one value.
        int padPx = ViewStyles.getThemeColor(ViewStyles.findMaxValue(padding));
        for (int colIdx = 0; colIdx < columnCount; colIdx++) {
            // Columns of type 32 are skipped entirely and get no filter and no header.
            boolean hidden = tableModel.getColumnType(colIdx) == 32;
            if (!hidden) {
                try {
                    if (!layoutOnly) {
                        byte responseType = tableModel.getFilterType(colIdx);
                        OptionItem[] options = tableModel.getColumnOptions(colIdx);
                        tableModel.getFilterDefault(colIdx);
                        byte columnFlags = tableModel.getColumnType(colIdx);
                        View filterView = createCellView(colIdx, tableModel.getFilterStyle(), responseType, columnFlags, options);
                        filterView.setTag(Integer.valueOf(colIdx));

                        // A column the model marks for filter focus takes focus right away and
                        // toggles the keyboard.
                        if (tableModel.hasFilterFocus(colIdx) && !filterView.isFocused()) {
                            filterView.requestFocus();
                            KeyboardUtils.toggleKeyboard();
                        }

                        valueViews[colIdx] = filterView;
                    }

                    // In layoutOnly mode this reuses the view from an earlier full build, so
                    // buildHeaders(false) must have run first.
                    TableRow.LayoutParams headerFilterParams = new TableRow.LayoutParams(0, -1, columnWidths[colIdx]);
                    headerFilterParams.setMargins(Dimens.borderWidth, Dimens.borderWidth, Dimens.borderWidth, 0);
                    valueViews[colIdx].setLayoutParams(headerFilterParams);

                    if (valueViews[colIdx] != null && columnWidths[colIdx] > 0) {
                        valueRow.addView(valueViews[colIdx]);
                    }

                    if (!layoutOnly) {
                        Point2 colStyle = tableModel.getHeaderStyle(colIdx);
                        byte dataType = tableModel.getColumnDataType(colIdx);
                        String headerText = tableModel.getColumnTitle(colIdx);
                        boolean sortEnabled = tableModel.isSortable(colIdx);
                        // The sort direction flags come from the ItemIndex arrays for this column.
                        boolean sortDescending = !tableModel.getItemIndex().included[colIdx];
                        boolean sortAscending = tableModel.getItemIndex().visited[colIdx];
                        TableColumnHeader colHeader = (TableColumnHeader) LayoutInflater.from(getContext()).inflate(com.zenlaro.client.android.app.R.layout.table_column_header, null);
                        colHeader.bind(tableModel.getStyleState(), tableModel.getValueProvider(), colStyle, dataType, sortEnabled, sortAscending, sortDescending, headerText, colIdx, padPx, false);
                        colHeader.sortListeners.add(this);
                        columnHeaders[colIdx] = colHeader;
                    }

                    TableRow.LayoutParams colHeaderParams = new TableRow.LayoutParams(0, -1, columnWidths[colIdx]);
                    colHeaderParams.setMargins(Dimens.borderWidth, Dimens.borderWidth, Dimens.borderWidth, Dimens.borderWidth);
                    columnHeaders[colIdx].setLayoutParams(colHeaderParams);

                    if (columnHeaders[colIdx] != null && columnWidths[colIdx] > 0) {
                        headerRow.addView(columnHeaders[colIdx]);
                    }
                } catch (PositionException e) {
                    Log.e("TableScreenView", "Error initializing Table header. Table cell (" + e.format() + ") is not initialized.");
                }
            }
        }

        valueRow.setVisibility(rowVisibility.searchFieldsVisible ? View.VISIBLE : View.GONE);
        headerRow.setVisibility(!rowVisibility.columnHeadersVisible ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns false only when the value fails its constraint; the failing text is then stored in
     * pendingValues. A passing value removes its pending entry. Constraint 21 is an integer range:
     * with min 0 and max 100, "150" is stored and gives false, while "50" gives true. Any
     * exception, including text that does not parse, gives true and leaves pendingValues as it
     * was.
     */
    public final boolean validateAndStoreCell(int rowIdx, int colIdx, String cellValue) {
        try {
            byte constraint = tableModel.getConstraint(rowIdx, colIdx);
            boolean editable = tableModel.isEditable(rowIdx, colIdx);
            String[] validChoices = getCellOptions(rowIdx, colIdx, tableModel);
            if (constraint == 21) {
                int min = tableModel.getMinValue(rowIdx, colIdx);
                int max = tableModel.getMaxValue(rowIdx, colIdx);
                int value = Integer.parseInt(cellValue);
                if (value < min || value > max) {
                    pendingValues.put(TableUtil.cellKey(rowIdx, colIdx), cellValue);
                    return false;
                }
                pendingValues.remove(TableUtil.cellKey(rowIdx, colIdx));
            } else if (!ScreenSearchHelper.validateInput(cellValue, constraint, editable, validChoices)) {
                pendingValues.put(TableUtil.cellKey(rowIdx, colIdx), cellValue);
                return false;
            } else if (pendingValues.size() > 0) {
                pendingValues.remove(TableUtil.cellKey(rowIdx, colIdx));
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    public void onViewToggled(View view, boolean viewFocused) {
        if (view != null) {
            if (!editMode) {
                TableRowView previousRow;
                int selectedRowIdx = tableModel.getSelectedRow();
                if (selectedRowIdx != -1) {
                    previousRow = null;
                    if (rowsLayout != null) {
                        int childCount = rowsLayout.getChildCount();
                        for (int idx = 0; idx < childCount; idx++) {
                            View child = rowsLayout.getChildAt(idx);
                            if (child instanceof TableRowView) {
                                Integer rowTag = (Integer) child.getTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx);
                                if (rowTag != null && rowTag == selectedRowIdx) {
                                    previousRow = (TableRowView) child;
                                    break;
                                }
                            }
                        }
                    }

                    if (previousRow != null) {
                        previousRow.updateSelection(false);
                    }
                }

                Integer rowIdx = (Integer) view.getTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx);
                TableRowView newlySelectedRow = null;
                View parent = (View) view.getParent();

                // Climbs the parents; the loop stops one level below the root without testing the
                // root itself.
                while (parent != null) {
                    if (parent instanceof TableRowView) {
                        newlySelectedRow = (TableRowView) parent;
                        break;
                    }

                    parent = (View) parent.getParent();
                    if (parent.getParent() == null) {
                        break;
                    }
                }

                if (newlySelectedRow == null) {
                    return;
                } else if (!isReadOnly) {
                    EditText stepperTextView = getStepperText(view);
                    // A focused EditText or stepper text keeps its focus; otherwise the focus
                    // moves to the row's dummy at child 0, whose focus listener also selects the
                    // row.
                    if (view instanceof EditText && view.isFocused() || stepperTextView != null) {
                        newlySelectedRow.updateSelection(true);
                        selectRow(rowIdx, true);
                    } else {
                        newlySelectedRow.getChildAt(0).requestFocus();
                        newlySelectedRow.updateSelection(true);
                        selectRow(rowIdx, true);
                    }
                } else {
                    if (tableModel.getRowCode(rowIdx) != -1) {
                        newlySelectedRow.updateSelection(true);
                        // False lets selectRow deselect when this row is already selected, so a
                        // tap toggles.
                        selectRow(rowIdx, false);
                    }
                }
            }
        }
    }

    /**
     * Appends one child per ItemIndex entry after the header rows. An entry with header flag 1
     * becomes a group header row with a single cell, and any other entry becomes a data row.
     * Because of this, the child at ItemIndex position p + rowOffset is that entry's row, which
     * onChoiceSelected and onViewUpdated rely on.
     */
    public final void layoutRows() {
        valueRow.setVisibility(rowVisibility.searchFieldsVisible ? View.VISIBLE : View.GONE);
        headerRow.setVisibility(rowVisibility.columnHeadersVisible ? View.VISIBLE : View.GONE);
        ItemIndex itemIndex = tableModel.getItemIndex();

        for (int idx = 0; idx < itemIndex.size(); idx++) {
            int headerFlags = itemIndex.headerFlags[idx];
            if (headerFlags == 1) {
                TableRow groupRow = new TableRow(getContext());
                groupRow.addView(TableUtil.createHeaderCell(getContext(), itemIndex, idx));
                groupRow.setTag(com.zenlaro.client.android.app.R.id.tag_table_row_group_header, Boolean.TRUE);
                rowsLayout.addView(groupRow);
            } else {
                addRowView(itemIndex, idx, itemIndex.ids[idx]);
            }
        }
    }

    /**
     * Appends the view of one data row to rowsLayout: a focus dummy followed by the containers of
     * the shown columns. idx is the row's place in itemIndex, row its id.
     */
    private void addRowView(ItemIndex itemIndex, int idx, int row) {
        // Starts true and turns false at the first cell that is both editable and focusable, so it
        // ends true only for rows with no such cell; that final value is stored on the dummy.
        boolean hasFocusableCell = true;
        boolean isSelected = (row == tableModel.getSelectedRow());
        TableRow tableRow = TableUtil.createPaddedRow(getContext(), itemIndex, idx, isSelected, tableModel.getRowStyle());
        tableRow.setOnClickListener(this);
        tableRow.setOnLongClickListener(this);
        tableRow.setTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx, Integer.valueOf(row));
        // rowGroups is indexed by row id, while idx is only the display position.
        List<ViewGroup> cellsPerRow = rowGroups.get(row);

        View dummy = new View(getContext());
        // A zero-width, zero-weight view takes no room but can hold focus for the row.
        dummy.setLayoutParams(new TableRow.LayoutParams(0, -1, 0.0F));
        dummy.setTag(com.zenlaro.client.android.app.R.id.tag_field_dummy, Boolean.TRUE);
        dummy.setTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx, Integer.valueOf(row));

        // On display-only screen types the dummy cannot take focus, so focusing it can never
        // select a row.
        if (!AnswerTypes.isDisplayOnly((byte) tableModel.getScreenType())) {
            dummy.setFocusable(true);
            dummy.setFocusableInTouchMode(true);
            // The selected row takes focus only while dataLoaded is false, that is, before a
            // filter answer has been delivered since the last construction or onOpen.
            if (isSelected && !dataLoaded) {
                dummy.requestFocus();
            }

            View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focused) {
                    view.isInTouchMode();
                    view.isInEditMode();
                    if (focused) {
                        // Focusing the dummy is how a tap on a row selects it.
                        TableScreenView.this.onRowSelected((Integer) view.getTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx));
                        // The flag is read from the tag set at the end of this method, so
                        // the tag must be set before the dummy can receive focus.
                        if ((Boolean) view.getTag(com.zenlaro.client.android.app.R.id.tag_table_row_no_focusable_items)) {
                            KeyboardUtils.hideKeyboard(view);
                        }
                    }
                }
            };
            dummy.setOnFocusChangeListener(focusListener);
        } else {
            dummy.setFocusable(false);
            dummy.setFocusableInTouchMode(false);
        }

        tableRow.addView(dummy);

        for (int colIdx = 0; colIdx < cellsPerRow.size(); colIdx++) {
            // Zero-width columns stay in rowGroups but are not added to the row view.
            if (columnWidths[colIdx] > 0) {
                ViewGroup cellGroup = cellsPerRow.get(colIdx);
                tableRow.addView(cellGroup);
                if (hasFocusableCell) {
                    try {
                        boolean isEditable = tableModel.isEditable(row, colIdx);
                        boolean isFocusable = tableModel.isCellFocusable(row, colIdx);
                        if (isEditable && isFocusable) {
                            hasFocusableCell = false;
                        }
                    } catch (PositionException ignored) {
                    }
                }
            }
        }

        dummy.setTag(com.zenlaro.client.android.app.R.id.tag_table_row_no_focusable_items, Boolean.valueOf(hasFocusableCell));
        rowsLayout.addView(tableRow);
    }

    @Override
    public void onClose() {
        // Resets the counters that onOpen checks to decide whether to rebuild the rows.
        addedRowCount = 0;
        removedRowCount = 0;
    }

    /**
     * Finds the first detail field whose text editor has focus and runs onChoiceSelected on it,
     * which validates the value and sends it or holds it; the search stops after that field. For a
     * stepper the focus test uses its inner text, but the stepper view itself is passed on.
     */
    public final void commitFocusedCell() {
        for (int colIdx = 0; colIdx < columnCount; colIdx++) {
            MultiTextItem item = cells[colIdx];
            if (item != null) {
                View valueView = item.getValueView();

                if (valueView instanceof TextItemEditText && valueView.isFocused()) {
                    Object tag = ((TextItemEditText) valueView).getTag();
                    if (tag != null && tag instanceof Coordinate) {
                        onChoiceSelected(valueView, null);
                        return;
                    }
                } else if (valueView instanceof StepperItem) {
                    AutoCompleteTextView stepperText = ((StepperItem) valueView).getStepperEditText();
                    if (stepperText != null && stepperText.isFocused()) {
                        Object tag = valueView.getTag();
                        if (tag != null && tag instanceof Coordinate) {
                            onChoiceSelected(valueView, null);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * In detail mode the form is rebuilt for the model's selected row; otherwise the list is only
     * redrawn.
     */
    public final void refreshDetail() {
        if (tableModel.isDetailMode()) {
            showDetailView(tableModel.getSelectedRow());
        } else {
            rowsLayout.invalidate();
        }
    }

    @Override
    public void onCellSelected(int rowIdx, int colIdx) {
        try {
            // Any lookup or send failure is swallowed, and no focus event is sent.
            FocusChangeData focusEvent = new FocusChangeData(tableModel.getScreenId(), tableModel.getItemCode(rowIdx, colIdx), tableModel.getItemKey(rowIdx, colIdx));
            listener.enqueue(focusEvent);
        } catch (Exception ignored) {
        }
    }

    /**
     * findPrevious and findNext give back the same row when no neighbor exists. The whole bar is
     * hidden when neither side exists, and a missing side is made INVISIBLE so the other side
     * keeps its place. Must run only after showDetailView has created the bar.
     */
    public final void updateNavigationButtons() {
        int selected = tableModel.getSelectedRow();
        int previous = tableModel.getItemIndex().findPrevious(selected);
        boolean hasPreviousRow = previous != selected;
        int next = tableModel.getItemIndex().findNext(selected);
        boolean hasNextRow = next != selected;

        if (!hasPreviousRow && !hasNextRow) {
            navigationLayout.setVisibility(View.GONE);
        } else {
            navigationLayout.setVisibility(View.VISIBLE);
        }

        prevRowButton.setPressed(false);
        prevRowButton.setVisibility(hasPreviousRow ? View.VISIBLE : View.INVISIBLE);
        prevRowText.setVisibility(hasPreviousRow ? View.VISIBLE : View.INVISIBLE);

        nextRowButton.setPressed(false);
        nextRowButton.setVisibility(hasNextRow ? View.VISIBLE : View.INVISIBLE);
        nextRowText.setVisibility(hasNextRow ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onComplete() {
        // editMode is cleared only on the next pass of the message queue, so code that runs later
        // in the current pass still sees edit mode.
        post(new Runnable() {
            @Override
            public void run() {
                TableScreenView.this.editMode = false;
            }
        });

        headerBar.setSwitchViewIcons((Bitmap) theme.getDetailIcon(false), (Bitmap) theme.getDetailIcon(true));
        setSwitchEnabled(tableModel.getSelectedRow() > -1);

        if (hasExtraView) {
            actionBar.showStatus(true, settingsTag);
        }

        if (detailLayout != null) {
            int detailCount = detailLayout.getChildCount();
            for (int idx = 0; idx < detailCount; idx++) {
                View child = detailLayout.getChildAt(idx);
                if (child instanceof MultiTextItem) {
                    MultiTextItem item = (MultiTextItem) child;
                    // Each part of the form item is emptied so its value view is detached from
                    // this form.
                    for (int subIdx = 0; subIdx < item.getChildCount(); subIdx++) {
                        ((ViewGroup) item.getChildAt(subIdx)).removeAllViewsInLayout();
                    }
                }
            }

            detailLayout.removeAllViewsInLayout();
        }

        detailLayout.setVisibility(View.GONE);
        headerRow.setVisibility(rowVisibility.columnHeadersVisible ? View.VISIBLE : View.GONE);
        valueRow.setVisibility(rowVisibility.searchFieldsVisible ? View.VISIBLE : View.GONE);
        rowsLayout.setVisibility(View.VISIBLE);
        assignEditorActions();
        refreshDetail();
    }

    public final EditText getStepperText(View view) {
        // Returns the stepper's text field only when it has focus, and null for any other view or
        // an unfocused stepper.
        return view instanceof StepperField && ((StepperField) view).getStepperEditText().isFocused() ? ((StepperField) view).getStepperEditText() : null;
    }

    /**
     * Scans only the children after the header rows; group header rows carry no row tag and are
     * passed over. Returns null when the row is missing or rowsLayout has been dropped by
     * onDetached.
     */
    public final TableRowView findRowView(int rowIdx) {
        if (rowsLayout != null) {
            for (int index = rowOffset; index < rowsLayout.getChildCount(); index++) {
                View dataView = rowsLayout.getChildAt(index);
                Integer value = (Integer) dataView.getTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx);
                if (dataView instanceof TableRowView && value != null && value == rowIdx) {
                    return (TableRowView) dataView;
                }
            }
        }
        return null;
    }

    @Override
    public void onTabSelected(int tabId) {
        if (!editMode) {
            return;
        }

        int rowIdx = selectedRow;
        MultiTextItem item = cells[tabId];

        try {
            String infoText = tableModel.getInfoText(rowIdx, tabId);
            Point2 style = tableModel.getInfoTextStyle(rowIdx, tabId);
            ViewStyles.applyTextStyleWithGravity(item.valueInfoTextView, style, (byte) 0, style.color);
            item.valueInfoTextView.setText(infoText);
            item.updateLayoutGravity(false, null, null);
            item.invalidate();
        } catch (PositionException ignored) {
        }
    }

    public void setSwitchEnabled(boolean enable) {
        // The button is enabled only when switching is allowed, the caller asks for it and the
        // screen is not read-only; a read-only screen always gets it disabled.
        headerBar.setSwitchViewButtonEnabled(canSwitchView && enable && !isReadOnly);
    }

    @Override
    public void onRowRemoved(int rowIdx) {
        // If the row has a row event, an empty value is sent and the model's reply is left to
        // change the selection; otherwise the switch button is disabled and the model's selection
        // is cleared here.
        selectedRow = -1;
        if (tableModel.hasRowEvent(rowIdx)) {
            ChangeEvent event = new ChangeEvent(tableModel.getRowCode(rowIdx), tableModel.getRowKey(rowIdx), "");
            listener.enqueue(createEvent(tableModel.getRowEventType(rowIdx), event));
        } else {
            setSwitchEnabled(false);
            tableModel.clearRowSelection(rowIdx);
        }
    }

    /**
     * Moves the selection look from the current selected row to rowIdx, stores it as selected and
     * refreshes the detail view in detail mode. Focus is requested for the row only when setFocus
     * is false and none of its cells already holds focus.
     */
    public final void setSelectedRow(int rowIdx, boolean setFocus) {
        if (rowsLayout != null) {
            if (selectedRow != -1) {
                TableRowView previousRow = findRowView(selectedRow);
                if (previousRow != null) {
                    previousRow.updateSelection(false);
                }
            }

            TableRowView selectedView = findRowView(rowIdx);
            if (selectedView != null) {
                selectedView.updateSelection(true);

                boolean hasFocus = false;
                int count = selectedView.getChildCount();
                // Scans the cells right to left and stops before the dummy at index 0 or at the
                // first cell that holds focus.
                for (int index = count - 1; index >= 1 && !hasFocus; index--) {
                    ViewGroup container = (ViewGroup) selectedView.getChildAt(index);
                    hasFocus = container.getChildAt(0).hasFocus();
                }

                if (!setFocus && !hasFocus) {
                    final TableRowView focusView = selectedView;
                    selectedView.post(new Runnable() {
                        @Override
                        public void run() {
                            focusView.requestFocus();
                        }
                    });
                }
            }

            setSwitchEnabled(true);
        }

        selectedRow = rowIdx;
        if (tableModel.isDetailMode()) {
            refreshDetail();
        }
    }

    /**
     * After a row is inserted or removed, later rows shift in rowGroups. This rewrites the
     * position and row-id tags on every container, its parent row and each of its children to
     * match the list index. Removing row 2 of 5 turns old rows 3 and 4 into rows 2 and 3.
     */
    public final void updateRowTags() {
        int rowLength = rowGroups.size();
        int colCount = tableModel.getColumnCount();
        for (int rowIdx = 0; rowIdx < rowLength; rowIdx++) {
            List<ViewGroup> rowCells = rowGroups.get(rowIdx);
            for (int colIdx = 0; colIdx < colCount; colIdx++) {
                ViewGroup cellGroup = rowCells.get(colIdx);
                TableUtil.tagCellPosition(cellGroup, rowIdx, colIdx);
                cellGroup.setTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx, Integer.valueOf(rowIdx));
                ViewParent parent = cellGroup.getParent();
                if (parent != null && parent instanceof ViewGroup) {
                    ((ViewGroup) parent).setTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx, Integer.valueOf(rowIdx));
                }

                int innerChildCount = cellGroup.getChildCount();
                for (int childIdx = 0; childIdx < innerChildCount; childIdx++) {
                    View child = cellGroup.getChildAt(childIdx);
                    TableUtil.tagCellPosition(child, rowIdx, colIdx);
                    child.setTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx, Integer.valueOf(rowIdx));
                }
            }
        }
    }

    @Override
    public void onRowSelected(int rowIdx) {
        int selectedRowId = tableModel.getSelectedRow();
        if (selectedRowId != -1) {
            TableRowView previousRow = findRowView(selectedRowId);
            if (previousRow != null) {
                previousRow.updateSelection(false);
            }
        }

        TableRowView rowView = findRowView(rowIdx);
        if (rowView == null) {
            return;
        }

        rowView.updateSelection(true);
        selectRow(rowIdx, true);
    }

    @Override
    public void onFieldValueChanged(View view, String str) {
        Object objTag = view.getTag();
        if (objTag != null && objTag instanceof Coordinate) {
            Coordinate tag = (Coordinate) objTag;
            pendingValues.put(TableUtil.cellKey(tag.row, tag.column), str);
        }
    }

    @Override
    public void onPageLoaded(int colIdx, String label) {
        if (!editMode) {
            return;
        }

        int rowIdx = selectedRow;
        MultiTextItem item = cells[colIdx];
        try {
            tableModel.getInfoTextStyle(rowIdx, colIdx);
            item.setValueInfoText(label, false);
        } catch (PositionException ignored) {
        }
    }

    @Override
    public void onFieldFocusChanged(View view, String str) {
        Object objTag = view.getTag();
        if (objTag != null && objTag instanceof Coordinate) {
            view.toString();
            Coordinate tag = (Coordinate) objTag;
            pendingValues.put(TableUtil.cellKey(tag.row, tag.column), str);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        int action = event.getAction();
        if (keyCode != KeyEvent.KEYCODE_DPAD_UP) {
            return super.dispatchKeyEvent(event);
        }

        if (action == KeyEvent.ACTION_DOWN) {
            View currentView = ClientProxy.getInstance().host.getCurrentFocus();

            if (currentView instanceof EditText) {
                TableUtil.moveFocus(editMode, true, rowsLayout, currentView, cells, tableModel, selectedRow);
            }
        }
        return true;
    }

    @Override
    public void onRowTapped(int rowIdx) {
        IndexRange range = new IndexRange(tableModel.getScreenId(), rowIdx);
        listener.enqueue(range);
    }

    @Override
    public void onHeadersChanged(String[] headers) {
        AnswerData answerData = new AnswerData(tableModel.getScreenId(), headers);
        new MessageSendThread(this, answerData).start();
    }

    /**
     * Measured text width in pixels, used by the model when it weighs the columns.
     */
    @Override
    public int score(String str, Point2 style) {
        return ValueFormatter.measureTextWidth(str, style, getContext());
    }

    @Override
    public void onReorder() {
        int selectedRowId = tableModel.getSelectedRow();
        boolean contains = false;

        if (selectedRowId != -1 && tableModel.getItemIndex().size() > 0) {
            for (int idx = 0; idx < tableModel.getItemIndex().size(); idx++) {
                if (selectedRowId == tableModel.getItemIndex().ids[idx]) {
                    contains = true;
                    break;
                }
            }
        }

        setSwitchEnabled(contains);
        removeAllRows();
        layoutRows();
    }

    @Override
    public void onCellTextChanged(int rowIdx, int colIdx, String value) {
        try {
            byte constraint = tableModel.getConstraint(rowIdx, colIdx);
            if (!validateAndStoreCell(rowIdx, colIdx, value)) {
                return;
            }

            short itemCode = tableModel.getItemCode(rowIdx, colIdx);
            String itemKey = tableModel.getItemKey(rowIdx, colIdx);
            byte eventType = tableModel.getEventType(rowIdx, colIdx);
            String eventValue = constraint == 6 ? tableModel.formatValue(rowIdx, colIdx, value) : value;

            pendingValues.remove(TableUtil.cellKey(rowIdx, colIdx));

            ChangeEvent event = new ChangeEvent(itemCode, itemKey, eventValue);
            listener.enqueue(createEvent(eventType, event));
        } catch (PositionException ignored) {
        }
    }

    @Override
    public Object getEventData() {
        if (isReadOnly) {
            return null;
        } else {
            View editingView = null;

            if (!tableModel.isDetailMode()) {
                int rowsCount = rowGroups.size();
                int colCount = tableModel.getColumnCount();

                outer:
                for (int rowIdx = 0; rowIdx < rowsCount; rowIdx++) {
                    List<ViewGroup> row = rowGroups.get(rowIdx);

                    for (int colIdx = 0; colIdx < colCount; colIdx++) {
                        ViewGroup cell = row.get(colIdx);
                        if (cell.getChildCount() > 0) {
                            View child = cell.getChildAt(0);

                            if (child != null && child instanceof TableEditText && child.isFocused()) {
                                editingView = child;
                                break outer;
                            }
                        }
                    }
                }
            } else {
                for (int idx = 0; idx < columnCount; idx++) {
                    MultiTextItem cell = cells[idx];

                    if (cell != null) {
                        View valueView = cell.getValueView();

                        if (valueView != null && valueView instanceof TextItemEditText && valueView.isFocused()) {
                            editingView = valueView;
                        }
                    }
                }
            }

            if (editingView != null) {
                try {
                    Object tag = editingView.getTag();
                    if (tag != null && tag instanceof Coordinate) {
                        Coordinate coordinate = (Coordinate) tag;
                        int rowIdx = coordinate.row;
                        int colIdx = coordinate.column;
                        short itemCode = tableModel.getItemCode(rowIdx, colIdx);
                        String itemKey = tableModel.getItemKey(rowIdx, colIdx);
                        String cellValue = TableUtil.readCellValue(tableModel, editingView, rowIdx, colIdx);

                        if (validateAndStoreCell(rowIdx, colIdx, cellValue)) {
                            return new ChangeEvent(itemCode, itemKey, cellValue);
                        }
                    }
                } catch (PositionException ignored) {
                }
            }

            return null;
        }
    }

    @Override
    public void onAction2() {
        // The dialog starts from the current rowVisibility and the model's enable flags, and gets
        // this as its options listener.
        detailDialog = new TableOptionsDialog(rowVisibility, this, tableModel.isSearchRowEnabled(), tableModel.isHeaderRowEnabled(), tableModel);
        // The window is as wide as the smaller display side and wraps its content in height.
        detailDialog.getWindow().setLayout(ClientProxy.getInstance().getSmallerDisplaySide(), -2);
        detailDialog.show();
    }

    @Override
    public void onLastCell(int rowIdx, int colIdx) {
        // pendingRow holds the row for the rest of the current pass only; the posted runnable
        // resets it to -1.
        pendingRow = rowIdx;
        post(new Runnable() {
            @Override
            public void run() {
                TableScreenView.this.pendingRow = -1;
            }
        });
    }

    @Override
    public void onRowAdded(int rowIdx) {
        tableModel.getRowCode(rowIdx);
        tableModel.getRowKey(rowIdx);

        if (tableModel.getRowCount() != 0 && selectedRow != rowIdx) {
            if (isReadOnly) {
                selectedRow = rowIdx;
                if (tableModel.getRowCode(rowIdx) != -1) {
                    ChangeEvent changeEvent = new ChangeEvent(tableModel.getRowCode(rowIdx), tableModel.getRowKey(rowIdx), "X");
                    listener.sendTimed(changeEvent, tableModel.getScreenId());
                }
            } else {
                boolean detailRemoved = false;

                if (tableModel.hasRowEvent(rowIdx)) {
                    ChangeEvent changeEvent = new ChangeEvent(tableModel.getRowCode(rowIdx), tableModel.getRowKey(rowIdx), "X");
                    listener.enqueue(createEvent(tableModel.getRowEventType(rowIdx), changeEvent));
                } else {
                    setSwitchEnabled(true);
                    tableModel.markRowSelected(rowIdx);
                    detailRemoved = true;
                }

                // The selection look is moved only when the model was updated here or the detail
                // form is shown, and only when a row was selected before.
                if (detailRemoved || editMode) {
                    if (selectedRow != -1) {
                        TableRowView previousRowView = findRowView(selectedRow);
                        if (previousRowView != null) {
                            previousRowView.updateSelection(false);
                        }

                        TableRowView selectedRowView = findRowView(rowIdx);
                        if (selectedRowView != null) {
                            selectedRowView.updateSelection(true);
                        }

                        // With setFocus true, setSelectedRow does not request focus; it still
                        // refreshes the detail form in detail mode.
                        setSelectedRow(rowIdx, true);
                    }
                }

                selectedRow = rowIdx;
            }
        }
    }

    @Override
    public void onSelection(int rowIdx) {
        // False makes setSelectedRow also request focus for the row when none of its cells holds
        // it.
        setSelectedRow(rowIdx, false);
    }

    @Override
    public void onItemRemoved(int row) {
        removedRowCount++;

        if (selectedRow == row) {
            selectedRow = -1;
            setSwitchEnabled(false);
        }

        TableRow rowView = findRowView(row);
        if (rowView != null) {

            int childCount = rowView.getChildCount();
            for (int childIdx = 1; childIdx < childCount; childIdx++) {
                View view = rowView.getChildAt(childIdx);
                if (view != null && view instanceof ViewGroup) {
                    ViewGroup container = (ViewGroup) view;

                    if (container.getChildCount() > 1) {
                        View labelView = container.getChildAt(0);
                        View valueView = container.getChildAt(1);
                        labelView.setTag(com.zenlaro.client.android.app.R.id.tag_view_removed, Boolean.TRUE);
                        valueView.setTag(com.zenlaro.client.android.app.R.id.tag_view_removed, Boolean.TRUE);
                    }
                }
            }
            rowsLayout.removeView(rowView);
        }

        // Later rows shift down by one, so updateRowTags must follow to rewrite their tags.
        rowGroups.remove(row);
        updateRowTags();
    }

    @Override
    public void onClick(View view) {
        // In detail mode the focused field is committed before navigating. Previous and next look
        // up the neighbor in ItemIndex order, and the selection and form refresh are posted. With
        // row 5 shown and findPrevious returning 3, row 3 is selected; when it returns 5 there is
        // no neighbor and nothing happens.
        if (tableModel.isDetailMode()) {
            commitFocusedCell();
            if (view != null && (view == prevRowButton || view == prevRowText)) {
                KeyboardUtils.hideCurrentKeyboard();
                prevRowButton.setPressed(true);
                targetRow = tableModel.getSelectedRow();
                int previous = tableModel.getItemIndex().findPrevious(targetRow);

                if (previous != targetRow) {
                    targetRow = previous;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            TableScreenView.this.onRowAdded(TableScreenView.this.targetRow);
                            TableScreenView.this.refreshDetail();
                        }
                    });
                }
            } else if (view != null && (view == nextRowButton || view == nextRowText)) {
                KeyboardUtils.hideCurrentKeyboard();
                nextRowButton.setPressed(true);

                targetRow = tableModel.getSelectedRow();
                int next = tableModel.getItemIndex().findNext(targetRow);

                if (next != targetRow) {
                    targetRow = next;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            TableScreenView.this.onRowAdded(TableScreenView.this.targetRow);
                            TableScreenView.this.refreshDetail();
                        }
                    });
                }
            }
        }

        // After detail handling, the action bar opens the options dialog, a cell-tagged view goes
        // to onViewToggled, and a row view is selected through selectRow(row, true).
        if (view != null && view == actionBar) {
            KeyboardUtils.hideCurrentKeyboard();
            onAction2();
        } else if (view != null && TableUtil.hasCellTag(view)) {
            KeyboardUtils.hideCurrentKeyboard();
            onViewToggled(view, true);
        } else if (view != null && view instanceof TableRowView) {
            Integer rowIdx = (Integer) view.getTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx);

            if (rowIdx != null) {
                int rowValue = rowIdx;
                int selectedRowId = tableModel.getSelectedRow();
                if (selectedRowId != -1) {
                    TableRowView previousRow = findRowView(selectedRowId);
                    if (previousRow != null) {
                        previousRow.updateSelection(false);
                    }
                }

                ((TableRowView) view).updateSelection(true);
                selectRow(rowValue, true);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (textView != null && textView instanceof EditText && actionId == EditorInfo.IME_ACTION_DONE) {
            KeyboardUtils.hideKeyboard(textView);
            textView.clearFocus();
            return true;
        } else if (textView != null && textView instanceof EditText && actionId == EditorInfo.IME_ACTION_NEXT) {
            onViewUpdated(textView);
            return true;
        } else {
            return textView != null && textView instanceof EditText && actionId == EditorInfo.IME_ACTION_PREVIOUS;
        }
    }

    @Override
    public void onGlobalLayout() {
        if (pendingFocusCell != null && !editMode) {
            try {
                int rowIdx = pendingFocusCell.row;
                int colIdx = pendingFocusCell.column;
                View targetView = rowGroups.get(rowIdx).get(colIdx);

                if (targetView instanceof ViewGroup && ((ViewGroup) targetView).getChildCount() > 0) {
                    View fieldView = ((ViewGroup) targetView).getChildAt(0);

                    if (fieldView instanceof StepperField) {
                        AutoCompleteTextView stepperEditText = ((StepperField) fieldView).getStepperEditText();
                        if (stepperEditText != null && !stepperEditText.isFocused()) {
                            stepperEditText.requestFocus();
                            KeyboardUtils.toggleKeyboard();
                        }
                    } else if (fieldView instanceof TableEditText && fieldView.isFocusable()) {
                        fieldView.requestFocus();
                        // For a TableEditText the keyboard toggle is posted, so it runs after the
                        // focus change has been handled.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                KeyboardUtils.toggleKeyboard();
                            }
                        });
                    }
                }

                pendingFocusCell = null;
            } catch (Exception exception) {
                Logger.logError(exception, new StringBuilder("Exception in getViewTreeObserver: "), "TableScreenView");
            }
        }
    }

    /**
     * In an editable table, a long press toggles selection of the row that holds the view. A view
     * other than a row is ignored unless its plain tag is a Coordinate or a DataPosition.
     */
    @Override
    public boolean onLongClick(View view) {
        Objects.toString(view);

        if (view != null && !isReadOnly) {
            KeyboardUtils.hideCurrentKeyboard();

            // A view other than a row needs a plain tag to name its row.
            if (!(view instanceof TableRowView) && view.getTag() == null) {
                return false;
            }

            Integer rowIdx = null;

            if (view instanceof TableRowView) {
                // Row views carry their row id in the row-index tag, not in the plain tag.
                rowIdx = (Integer) view.getTag(com.zenlaro.client.android.app.R.id.tag_table_row_idx);
            } else {
                Object tag = view.getTag();
                if (tag == null) {
                    return false;
                }

                if (tag instanceof Coordinate) {
                    rowIdx = ((Coordinate) tag).row;
                } else if (tag instanceof DataPosition) {
                    rowIdx = ((DataPosition) tag).dataIdx;
                }
            }

            // A tag of any other type leaves rowIdx null, and the press is not consumed.
            if (rowIdx != null) {
                int selectedRowId = tableModel.getSelectedRow();

                if (selectedRowId != -1) {
                    TableRowView previousRow = findRowView(selectedRowId);
                    if (previousRow != null) {
                        previousRow.updateSelection(false);
                    }

                    selectedRow = -1;
                }

                KeyboardUtils.hideCurrentKeyboard();
                TableRowView rowView = findRowView(rowIdx);

                if (rowView != null) {
                    // Long-pressing the selected row deselects it: focus moves to the dummy if the
                    // view cannot take focus in touch mode, the model's selection is cleared, the
                    // detail button is disabled and the view's own focus is dropped. Any other row
                    // is selected through selectRow.
                    if (rowIdx == tableModel.getSelectedRow()) {
                        if (!view.isFocusable() && view.isInTouchMode()) {
                            rowView.getChildAt(0).requestFocus();
                        }

                        rowView.updateSelection(false);
                        tableModel.clearRowSelection(rowIdx);
                        setDetailButtonEnabled(false);
                        if (view.isFocusable() && view.isFocused()) {
                            view.clearFocus();
                        }
                    } else {
                        rowView.updateSelection(true);
                        selectRow(rowIdx, true);
                    }
                }

                // The press is consumed whenever a row index was found, even if no row view exists
                // for it.
                return true;
            }
        }

        return false;
    }

    @Override
    public void onDetached() {
        if (rowsLayout != null) {
            // The layout listener is removed at once, while the dialog dismissal and the dropping
            // of rowsLayout are posted. After that, findRowView returns null and removeAllRows
            // returns early.
            rowsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        post(new Runnable() {
            @Override
            public void run() {
                if (TableScreenView.this.detailDialog != null && TableScreenView.this.detailDialog.isShowing()) {
                    TableScreenView.this.detailDialog.dismiss();
                }

                if (TableScreenView.this.rowsLayout != null) {
                    TableScreenView.this.rowsLayout = null;
                }
            }
        });
    }

    @Override
    public void onScroll() {
        // Rebuilds both header rows with new filter and header views rather than reusing the old
        // ones.
        buildHeaders(false);
    }

    @Override
    public void setDetailButtonEnabled(boolean enable) {
        if (headerBar != null) {
            headerBar.setSwitchViewButtonEnabled(enable);
        }
    }

    @Override
    public void onEnter(int row) {
        editMode = tableModel.isDetailMode();
        selectedRow = row;

        headerBar.setSwitchViewIcons((Bitmap) theme.getListIcon(false), (Bitmap) theme.getListIcon(true));
        if (hasExtraView) {
            actionBar.showStatus(false, null);
        }

        rowsLayout.setVisibility(View.GONE);
        headerRow.setVisibility(View.GONE);
        valueRow.setVisibility(View.GONE);
        detailLayout.setVisibility(View.VISIBLE);
        refreshDetail();
    }

    @Override
    public void onItemInserted(int rowIdx) {
        addedRowCount++;
        for (int colIdx = 0; colIdx < columnCount; colIdx++) {
            try {
                validateAndStoreCell(rowIdx, colIdx, tableModel.getCellValue(rowIdx, colIdx));
            } catch (PositionException ignored) {
            }
        }

        ArrayList<ViewGroup> groups = new ArrayList<>();
        // Inserting at rowIdx shifts every later row up by one, which updateRowTags then reflects
        // in the tags.
        rowGroups.add(rowIdx, groups);

        for (int colIdx = 0; colIdx < columnCount; colIdx++) {
            ViewGroup cell = createRowCell(rowIdx, colIdx, columnWidths);
            groups.add(cell);
        }

        // The new row view is appended at the end of rowsLayout; because addedRowCount is now
        // above zero, onOpen later rebuilds all rows in index order.
        addRowView(tableModel.getItemIndex(), tableModel.getItemIndex().indexOf(rowIdx), rowIdx);
        updateRowTags();
        tableModel.refreshIndex();

        if (editMode) {
            showDetailView(rowIdx);
        }
    }

    @Override
    public void onFirstCell(int rowIdx, int colIdx) {
        MultiTextItem item;

        if (!editMode) {
            View rowGroupView = rowGroups.get(rowIdx).get(colIdx);
            View targetView = null;

            if (rowGroupView instanceof ViewGroup) {
                targetView = ((ViewGroup) rowGroupView).getChildAt(0);
            }

            setSelectedRow(rowIdx, false);

            if (targetView != null && !targetView.isFocused()) {
                final View targetViewFinal = targetView;

                post(new Runnable() {
                    @Override
                    public void run() {
                        targetViewFinal.requestFocus();
                        KeyboardUtils.showKeyboard(targetViewFinal);
                    }
                });
            }

        } else {
            for (int idx = 0, length = cells.length; idx < length; idx++) {
                item = cells[idx];
                if (item != null) {
                    Coordinate cellTag = (Coordinate) item.getTag();
                    View itemView = item.getValueView();

                    if (cellTag != null && cellTag.row == rowIdx && cellTag.column == colIdx && !itemView.isFocused()) {
                        itemView.requestFocus();
                        KeyboardUtils.toggleKeyboard();
                    }
                }
            }
        }
    }

    @Override
    public void onOptionsChanged(TableOptions options) {
        rowVisibility = options;

        if (headerRow != null) {
            headerRow.setVisibility(tableModel.isHeaderRowEnabled() && rowVisibility.columnHeadersVisible ? View.VISIBLE : View.GONE);
        }

        if (valueRow != null) {
            valueRow.setVisibility(!rowVisibility.searchFieldsVisible ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        // A refresh is handled exactly like a reorder.
        onReorder();
    }

    @Override
    public void onViewUpdated(View view) {
        if (!editMode) {
            Object tag = view.getTag();
            if (tag != null && tag instanceof Coordinate) {
                Coordinate coord = (Coordinate) tag;
                int rowIdx = coord.row;
                int colIdx = coord.column;
                int selectionPos = tableModel.getItemIndex().indexOf(rowIdx);
                int rowPosition = selectionPos + rowOffset;
                for (int idx = rowPosition; idx < rowsLayout.getChildCount(); idx++) {
                    if (rowsLayout.getChildAt(idx) instanceof TableRowView) {
                        TableRow row = (TableRowView) rowsLayout.getChildAt(idx);
                        int cellCount = row.getChildCount();

                        for (int cellIdx = 1; cellIdx < cellCount; cellIdx++) {
                            // Child 0 is the dummy, so column c sits at child c + 1; in the
                            // starting row only cells right of the current one count.
                            if (idx != rowPosition || cellIdx > colIdx + 1) {
                                ViewGroup container = (ViewGroup) row.getChildAt(cellIdx);
                                View targetView = container.getChildAt(0);
                                boolean targetFocused = false;

                                if (targetView instanceof EditText && targetView.isFocusable()) {
                                    targetFocused = true;
                                } else {
                                    EditText stepperText = getStepperText(targetView);
                                    if (stepperText != null) {
                                        targetFocused = true;
                                    }
                                }

                                if (targetFocused) {
                                    targetView.requestFocus();
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // In edit mode the next focusable form field whose constraint is not 20 gets focus.
            // The keyboard stays up when that field has one of the listed constraints and is
            // hidden for any other. When the view is the last field or no later field qualifies,
            // focus is dropped and the keyboard is hidden.
            int len = cells.length;
            int focusedIdx = -1;

            for (int idx = 0; idx < len; idx++) {
                if (cells[idx].getValueView().equals(view)) {
                    idx++;
                    if (idx < len) {
                        for (; idx < len; idx++) {
                            try {
                                View next = cells[idx].getValueView();
                                if (next.isFocusable()) {
                                    byte cellCode = tableModel.getConstraint(selectedRow, idx);
                                    if (cellCode != 20) {
                                        focusedIdx = idx;
                                        next.requestFocus();
                                        break;
                                    }
                                }
                            } catch (PositionException ignored) {
                            }
                        }
                    } else {
                        view.clearFocus();
                    }

                    if (focusedIdx != -1) {
                        try {
                            // After the break, idx still points at the field that just took focus,
                            // so its constraint decides about the keyboard.
                            byte constraint = tableModel.getConstraint(selectedRow, idx);
                            if (constraint == 0 || constraint == 1 || constraint == 2 || constraint == 3 || constraint == 4 || constraint == 5 || constraint == 7 || constraint == 17 || constraint == 21 || constraint == 35 || constraint == 23 || constraint == 24) {
                                return;
                            } else {
                                KeyboardUtils.hideKeyboard(view);
                                return;
                            }
                        } catch (PositionException ignored) {
                            return;
                        }

                    } else {
                        view.clearFocus();
                        KeyboardUtils.hideKeyboard(view);
                        return;
                    }
                }
            }

            // The view is not among the detail cells.
            view.clearFocus();
            KeyboardUtils.hideKeyboard(view);
        }
    }

    /**
     * Interface callbacks this screen does not act on.
     */
    @Override
    public void onSearchFocused() {
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onGroupMessage(String[] messages) {
    }

    @Override
    public void onDispose() {
    }

    @Override
    public void onPendingIndex(int colIdx) {
    }

    @Override
    public void onJump(int colIdx) {
    }

    @Override
    public void onViewLongClicked(View view) {
    }

    @Override
    public void onViewDetached(View view) {
    }

    @Override
    public boolean hasFocusedInput() {
        // Always reports that no input has focus, whatever the real focus state is.
        return false;
    }
}
