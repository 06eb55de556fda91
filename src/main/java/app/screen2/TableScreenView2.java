/*
 * Shows one table question in two modes: a scrolling TableListView of rows, or a detail form that
 * lays out every column of the selected row as a MultiTextItem card inside a ScrollView. Edits
 * reach the model by one path: each value passes through storeCellValue, which either accepts it
 * or parks the raw text in pendingValues under TableUtil.cellKey. Accepted values go to the
 * listener as ChangeEvents. onEnter tears down the table widget and shows the form, and onComplete
 * removes the form and builds a fresh table, so tableView is null only while the form is shown.
 * isSearchable is the gate run before leaving the screen: it re-validates every parked value, and
 * if any fail it selects the offending row and focuses that cell.
 */
package app.screen2;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.NonFocusingScrollView;
import com.zenlaro.client.android.ui.commons.edittext.TableAutoSuggestEditText;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;
import com.zenlaro.client.android.ui.commons.iconbutton.IconButton;
import com.zenlaro.client.android.ui.footer.FooterBar;
import com.zenlaro.client.android.ui.header.HeaderBar;
import com.zenlaro.client.android.ui.table.TableColumnHeader;
import com.zenlaro.client.android.ui.table.widget.TableEditText;
import com.zenlaro.client.android.ui.textitem.widget.TextItemEditText;

import app.questions.QuestionView;
import app.client.ClientProxy;
import app.style.Point2;
import app.ui2.StyleDrawables;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.ui.form.StepperItem;
import app.ui.item.MultiTextItem;
import app.table3.Coordinate;
import app.table3.IndexedLabel;
import app.table3.TableEventListener;
import app.table3.TableListView;
import app.table3.TableOptions;
import app.table3.TableOptionsDialog;
import app.table3.TableOptionsListener;
import app.table3.TableRowView;
import app.table3.TableUtil;
import app.table3.ViewRefresher;
import app.model3.CellRef;
import app.model3.PositionException;
import app.model4.ItemIndex;
import app.focus.events.AnswerData;
import app.focus.events.FocusChangeData;
import app.focus.events.IndexRange;
import app.focus.events.Option;
import app.screen.AbstractScreen;
import app.dispatch.StartupDelegate;
import mapping.MapListener;
import app.titlebar.ComplexScreenTitleBar;
import app.ui3.ChoiceListener;
import app.ui3.CustomToast;
import app.ui3.Refreshable;
import app.ui3.TabListener;
import app.ui3.ViewCallback;
import app.ui3.BoxEventListener;
import app.ui3.ErrorReportable;
import app.util3.StringUtils2;
import ui.preview.ActionButtonListener;
import ui.preview.FooterView;
import ui.preview.PreviewView;
import ui.tablefield.StepperField;
import ui.valueview.ValueTextView;
import lorvemex.Registry;
import config.AnswerTypes;
import screen.ScreenSearchHelper;
import headerbar.SwitchViewListener;
import titlebar.TitleBarView;
import logging.Logger;
import app.data.ChangeEvent;
import formdata.MapDataSource;
import options.OptionItem;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * A single instance serves as the callback for the title or footer bar, the table widget, the cell
 * editors, the settings dialog and the view tree observers, so most public methods here are
 * entered from those components rather than called directly.
 */
public class TableScreenView2 extends QuestionView
    implements IconButton.IconButtonClickListener,
        View.OnClickListener,
        ActionButtonListener,
        TableEventListener,
        ChoiceListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        TextView.OnEditorActionListener,
        TableOptionsListener,
        ViewCallback,
        MapListener,
        SwitchViewListener, TabListener {

    public static final int NO_FLAG = 0;
    /**
     * True when the model allows the settings action; this decides whether the portrait title bar
     * gets settings icons and whether the settings status is shown.
     */
    public final boolean hasSettings;
    /**
     * Key passed with the settings action button and the status display, so the bar can report
     * which action was used.
     */
    public final String settingsKey;
    /**
     * Model flag that, together with readOnly and the caller's request, decides whether the
     * switch-view button is enabled in setDetailEnabled.
     */
    public final boolean canSwitchView;
    /**
     * When set, getEventData returns nothing, onChoiceSelected ignores input, the detail button
     * stays disabled, and row taps send timed events instead of selecting the row.
     */
    public final boolean readOnly;
    /**
     * Raw cell text that failed validation, or is waiting to be checked, keyed by
     * TableUtil.cellKey(row, column). The same map is handed to every TableListView, so the table
     * and the detail form show the unaccepted text rather than the model value. The detail branch
     * of isSearchable reads the column from the text after the first underscore of a key.
     */
    public Hashtable<String, String> pendingValues;
    /**
     * Replaced by createTableView and set to null by onEnter and onDispose; methods used only in
     * table mode dereference it without a null check.
     */
    public TableListView tableView;
    /**
     * Row and column counts are read once from the model when the view is built and are not
     * refreshed afterwards.
     */
    public final int rowCount;
    public final int fieldCount;
    /**
     * Focusable empty view added as the first child so the screen has somewhere to put focus other
     * than a cell editor.
     */
    public final View focusSink;
    /**
     * One card per column for the selected row, rebuilt by rebuildFields. An entry is null when
     * that column could not be built, so every reader has to skip nulls.
     */
    public final MultiTextItem[] fieldViews;
    public final Registry tableModel;
    public TitleBarView headerBar;
    /**
     * Layout state whose width is passed to every new TableListView and to each reload.
     */
    public ScreenSize screenState;
    /**
     * The component that shows the settings status and reports action clicks: the title bar in
     * portrait and the footer bar in landscape.
     */
    public PreviewView previewView;
    public ComplexScreenTitleBar complexScreenTitleBar;
    public ViewGroup contentContainer;
    public FooterView footerBar;
    /**
     * Vertical layout holding the navigation bar and the field cards; it lives inside scrollView,
     * which is attached to contentContainer only while the detail form is shown.
     */
    public LinearLayout rowContainer;
    public ScrollView scrollView;
    public TextView prevRowText;
    public TextView nextRowText;
    public IconButton nextRowButton;
    public IconButton prevRowButton;
    public LinearLayout navigationLayout;
    /**
     * Display options (search row, column headers) passed to each new table widget and replaced
     * when the options dialog reports a change.
     */
    public TableOptions tableSettings;
    /**
     * Kept in a field so onEnter and onDispose can unregister the exact instance added in
     * createTableView.
     */
    public ViewTreeObserver.OnGlobalFocusChangeListener focusListener;
    /**
     * True while the detail form is shown. It is copied from model.isDetailMode() at each mode
     * switch, and many callbacks use it to choose between the table path and the card path.
     */
    public boolean editMode;
    public int selectedRow;
    /**
     * Row chosen by the previous/next buttons, kept in a field so the runnable posted from onClick
     * reads the row computed at click time.
     */
    public int targetRow;
    public TableOptionsDialog settingsDialog;
    /**
     * Model row id to scroll to once a table widget exists, or -1 for none. createTableView and
     * the runnable from onLastCell reset it to -1 after use.
     */
    public int pendingScrollRow = -1;
    /**
     * Row holding the invalid pending cell that isSearchable chose to report, or -1.
     * setFocusAndShowSoftKeyboard reads it to find the row view to focus.
     */
    public int activeRow = -1;

    /**
     * Cell to focus as soon as its editor exists in the table. It is set from the model at
     * construction or by onFirstCell when the cell is off screen, and cleared by onGlobalLayout
     * once the editor is found.
     */
    public CellRef pendingFocus;

    /**
     * Set when rows are inserted or removed so onOpen notifies the adapter, and so onCellUpdated
     * skips per-cell rebinding until then. onClose clears it.
     */
    public boolean needsRefresh;
    /**
     * Last state reported by the RecyclerView scroll listener despite its name; 0 is the idle
     * state, which onHeadersChanged and ScrollSettleThread wait for.
     */
    public int scrollY;

    /**
     * Static entry point used from the runnable posted by isSearchable, after that runnable has
     * selected the invalid row.
     */
    public static void showKeyboardForField(final TableScreenView2 screen, final String cellId) {
        screen.setFocusAndShowSoftKeyboard(cellId);
    }

    /**
     * Returns the value of each model option for the cell, in model order. Any exception,
     * including a null options array, is swallowed, and the result is then null, which is passed
     * on to ScreenSearchHelper.validateInput as is.
     */
    public static String[] getFieldOptions(final int rowId, final int fieldId, final Registry model) {
        String[] availableOptions = null;
        try {
            final OptionItem[] options = model.getOptions(rowId, fieldId);

            availableOptions = new String[options.length];
            for (int i = 0; i < options.length; i++) {
                availableOptions[i] = options[i].value;
            }
        } catch (Exception e) {

        }
        return availableOptions;
    }

    public TableScreenView2(
            final View parent,
            final MapDataSource dataSource,
            final boolean tabletEnabled,
            final AbstractScreen screen,
            final Refreshable refreshable,
            final StartupDelegate startup,
            final ScreenSize screenLayoutState) {
        super(parent, dataSource, tabletEnabled, screen, refreshable, startup);
        this.editMode = false;
        this.pendingFocus = null;
        this.needsRefresh = false;
        this.scrollY = 0;
        // Must exist before the seeding loop below, since storeCellValue writes into it.
        this.pendingValues = new Hashtable<>();

        this.setContentDescription("TableScreenView");

        this.settingsKey = "table-settings";
        // The data source must be a Registry; any other MapDataSource fails here with a
        // ClassCastException.
        final Registry model = this.tableModel = (Registry) dataSource;
        this.selectedRow = model.getSelectedRow();
        // display mode 16 is the read-only table
        this.readOnly = model.getDisplayMode() == 16;

        this.screenState = screenLayoutState;

        this.focusSink = StyleDrawables.createDummyLayout();
        focusSink.setFocusable(true);

        // The scroll view is built now but only added to contentContainer by onEnter; in table
        // mode it stays detached.
        this.scrollView = new NonFocusingScrollView(this.getContext());
        this.rowContainer = new LinearLayout(this.getContext());
        this.rowContainer.setOrientation(LinearLayout.VERTICAL);
        this.scrollView.addView(this.rowContainer);

        // The arrays and loops below are sized from these counts, so fieldViews always has one
        // slot per model column.
        this.rowCount = model.getRowCount();
        this.fieldCount = model.getColumnCount();
        this.fieldViews = new MultiTextItem[this.fieldCount];

        // Only the row of the model's scroll cell is kept; createTableView turns it into a display
        // position after the table is built.
        final CellRef cursor = model.getScrollCell();
        if (cursor != null) {
            this.pendingScrollRow = cursor.row;
        }

        this.pendingFocus = model.getFocusCell();
        this.canSwitchView = model.isViewSwitchEnabled();
        this.hasSettings = model.isSettingsEnabled();
        this.tableSettings = new TableOptions(model.isSearchEnabled(), model.isHeaderVisible());

        // Every stored model value is run through storeCellValue, so values already invalid in the
        // model, such as a stepper value outside its range, start out parked in pendingValues and
        // are caught by isSearchable. Cells whose position the model rejects are skipped.
        for (int rowIndex = 0; rowIndex < this.rowCount; ++rowIndex) {
            for (int columnIndex = 0; columnIndex < this.fieldCount; ++columnIndex) {
                try {
                    this.storeCellValue(rowIndex, columnIndex, model.getCellValue(rowIndex, columnIndex));
                } catch (PositionException e) {

                }
            }
        }

        this.addView(this.focusSink);

        // Portrait uses one combined title bar as both header and preview; the settings icons and
        // key are passed only when settings are enabled, otherwise nulls leave that button out.
        final boolean isPortrait = this.portrait;
        if (isPortrait) {

            final Bitmap norm = (Bitmap) this.theme.getDetailViewIcon(false);
            final Bitmap down = (Bitmap) this.theme.getDetailViewIcon(true);
            final Bitmap setsNorm = (Bitmap) this.theme.getSettingsIcon(false);
            final Bitmap setsDown = (Bitmap) this.theme.getSettingsIcon(true);
            if (this.hasSettings) {
                this.complexScreenTitleBar =
                        this.addActionButton(
                                norm,
                                down,
                                setsNorm,
                                setsDown,
                                this.settingsKey,
                                this,
                                this);
            } else {
                this.complexScreenTitleBar = this.addActionButton(norm, down, null, null, null, this, this);
            }
            // Both headerBar and previewView point at the same title bar object in portrait, so
            // status and switch-view calls reach one component.
            final ComplexScreenTitleBar titleBar = this.complexScreenTitleBar;
            this.headerBar = titleBar;
            this.previewView = titleBar;
        } else {
            // Landscape splits the roles: a header bar carries the switch-view button and the
            // footer bar carries the settings images and action clicks.
            final HeaderBar bar = this.createHeaderBar(model);
            this.headerBar = bar;
            final Bitmap normImg = (Bitmap) this.theme.getDetailViewIcon(false);
            final Bitmap downImg = (Bitmap) this.theme.getDetailViewIcon(true);
            bar.switchViewButton.setBackgroundBitmaps(normImg, downImg);
            this.headerBar.setSwitchViewButtonListener(this);

            final FooterBar footer = this.getFooterBar();
            this.footerBar = footer;
            this.previewView = footer;
            footer.showImages(
                    (Bitmap) this.theme.getSettingsIcon(false),
                    (Bitmap) this.theme.getSettingsIcon(true));
            this.previewView.setActionButtonListener(this);
        }

        if (isPortrait) {

            this.addView(this.contentContainer = StyleDrawables.createCellLayout());

            // The title bar may already sit in another parent; Android throws
            // IllegalStateException when adding a view that has a parent, so it is detached first
            // even when the model hides it.
            final ViewParent existingParent = this.complexScreenTitleBar.getParent();
            if (existingParent != null && existingParent instanceof ViewGroup) {
                ((ViewGroup) existingParent).removeView(this.complexScreenTitleBar);
            }

            if (model.isTitleBarVisible()) {
                this.contentContainer.addView(this.complexScreenTitleBar);
            }

        } else {

            this.addView(this.contentContainer = StyleDrawables.createSimpleContentLayout());
        }

        // The question text goes into contentContainer before createTableView, so it sits above
        // the search row, header row and table.
        this.addQuestionText(model.getQuestionText(), this.contentContainer);
        this.setDetailEnabled(model.getSelectedRow() != -1);

        final String[] paths = model.getPaths();

        // createTableView appends to contentContainer, so it can only run after the container is
        // created and added above.
        this.createTableView();
        final PreviewView statusBar = this.previewView;
        final TableListView tableWidget = this.tableView;
        // The settings status is shown only if at least one column has a positive weight and
        // settings are enabled; with weights {0, 0, 3} the loop stops at index 2 and the status is
        // shown.
        boolean displayBarcodeStatus = false;
        for (int columnIndex = 0; columnIndex < tableWidget.columnWeights.length; ++columnIndex) {
            if (tableWidget.columnWeights[columnIndex] > 0) {
                displayBarcodeStatus = true;
                break;
            }
        }
        statusBar.showStatus(displayBarcodeStatus && this.hasSettings, this.settingsKey);

        // The image paths are handed to a task posted to this view, so they are handled after the
        // constructor returns and the view is queued for layout.
        if (paths != null) {
            this.post(new ImagePathsTask(this, paths));
        }
    }

    /**
     * Counts only children of the active row that are ViewGroups with at least one child as cells.
     * For column 2 with row children [group A with a child, plain view, group B, group C], A is
     * cell 0, B is cell 1 and C is cell 2. The loop stops once the count passes the column. Focus
     * is requested only for table edit text widgets, and only after a 400 ms delay so the row
     * selection and layout posted earlier can finish first.
     */
    private void setFocusAndShowSoftKeyboard(final String cellKey) {
        if (!StringUtils2.isEmpty(cellKey)) {
            final int column = TableUtil.parseCellColumn(cellKey);
            final TableRow row = this.tableView.findRowView(this.activeRow);
            if (column > -1 && this.tableModel.isColumnEditable(column) && row != null) {
                int cellIndex = 0;
                for (int childIndex = 0; childIndex < row.getChildCount() && cellIndex <= column; childIndex++) {
                    final View childAt = row.getChildAt(childIndex);
                    if (childAt instanceof ViewGroup) {
                        final ViewGroup group = (ViewGroup) childAt;
                        if (group.getChildCount() > 0) {
                            if (cellIndex != column) {
                                cellIndex++;
                            } else {
                                final View cell = group.getChildAt(0);
                                if (cell instanceof TableEditText || cell instanceof TableAutoSuggestEditText) {
                                    cell.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            cell.requestFocus();
                                            try {
                                                final TableScreenView2 owner = TableScreenView2.this;
                                                // The keyboard type comes from the answer type of
                                                // the cell at the selected row and the parsed
                                                // column.
                                                KeyboardUtils.showKeyboardForType(cell,
                                                        owner.tableModel.getAnswerType(owner.selectedRow, column));
                                            } catch (PositionException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }, 400L);
                                }
                                cellIndex++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the change event for whichever editor currently has focus. The value is stored first,
     * and an event comes back only when storeCellValue accepts it; a rejected value stays parked
     * in pendingValues and the method returns null.
     */
    @Override
    public Object getEventData() {
        if (this.readOnly) {
            return null;
        }

        final Registry model = this.tableModel;
        if (model.isDetailMode()) {
            // In the detail form the first focused text editor among the cards decides the event;
            // cells of other editor types never produce one here.
            for (int fieldIndex = 0; fieldIndex < this.fieldCount; ++fieldIndex) {
                final MultiTextItem field = this.fieldViews[fieldIndex];
                if (field != null) {
                    final View editor = field.getValueView();
                    if (editor != null
                            && editor instanceof TextItemEditText
                            && editor.isFocused()) {
                        try {
                            final short questionId = model.getAnswerId(this.selectedRow, fieldIndex);
                            final String questionIdLabel = model.getAnswerKey(this.selectedRow, fieldIndex);
                            final String cellValue =
                                    TableUtil.readCellValue(
                                            this.tableModel, editor, this.selectedRow, fieldIndex);
                            if (this.storeCellValue(this.selectedRow, fieldIndex, cellValue)) {
                                return new ChangeEvent(questionId, questionIdLabel, cellValue);
                            }
                        } catch (PositionException e) {

                        }
                    }
                }
            }
        } else {

            // In table mode the table widget supplies the focused cell as row index, column
            // position and label, or null when no cell is focused.
            final IndexedLabel focusedCell =
                    this.tableView.getFocusChangeValueFromCurrentTableListView();
            if (focusedCell != null) {
                try {
                    final int rowId = focusedCell.index;
                    final int columnId = focusedCell.position;
                    final String cellValue = focusedCell.label;
                    final short questionId = model.getAnswerId(rowId, columnId);
                    final String questionIdLabel = model.getAnswerKey(rowId, columnId);
                    getFieldOptions(rowId, columnId, this.tableModel);
                    if (this.storeCellValue(rowId, columnId, cellValue)) {
                        return new ChangeEvent(questionId, questionIdLabel, cellValue);
                    }
                } catch (PositionException e) {

                }
            }
        }

        return null;
    }

    /**
     * Run before the screen is left. It commits the focused edit, then re-checks every parked
     * value and returns true only when nothing remains invalid. On failure it reselects the first
     * offending row in row order, shows a toast and focuses the cell, all in posted runnables, and
     * returns false.
     */
    @Override
    public boolean isSearchable() {
        // In the detail form the visible cards are checked first; the first card whose editor
        // reports itself invalid gets its input focused, and the OK button is released on the next
        // loop pass because the button may still be drawn pressed.
        if (this.tableModel.isDetailMode()) {

            this.commitFocusedEdit();

            boolean allFieldsValid = true;

            for (int fieldIndex = 0; fieldIndex < this.fieldCount; ++fieldIndex) {
                final MultiTextItem field = this.fieldViews[fieldIndex];
                if (field != null) {
                    final View editor = field.getValueView();
                    if (editor instanceof ErrorReportable
                            && !((ErrorReportable) editor).isValid()
                            && editor instanceof BoxEventListener) {

                        final BoxEventListener boxFocusListener = (BoxEventListener) editor;
                        this.post(new Runnable() {
                            @Override
                            public void run() {
                                boxFocusListener.focusInput();
                            }
                        });
                        allFieldsValid = false;
                        break;
                    }
                }
            }

            if (!allFieldsValid) {
                final FooterBar preview = this.getFooterBar();
                this.post(new Runnable() {
                    @Override
                    public void run() {
                        preview.setOkButtonPressed(false);
                    }
                });
                return false;
            }

        } else if (this.tableView != null) {
            this.tableView.commitFocusedValue();
        }

        // Reset so each call finds the first invalid row afresh instead of keeping one from an
        // earlier check.
        this.activeRow = -1;

        final Hashtable<String, String> map = this.pendingValues;
        String trustedCellKey = null;
        // With nothing parked there is nothing left to validate, so leaving is allowed straight
        // away.
        if (map.size() == 0) {
            return true;
        }
        // The candidate row is replaced only when it comes earlier in row order. With order [5, 2,
        // 9] and invalid cells found in row 9 and then row 2, indexOf(9) is 2 and indexOf(2) is 1;
        // since 2 <= 1 is false, activeRow becomes 2. Within one row the key kept depends on
        // Hashtable enumeration order, which is unspecified.
        for (final Enumeration<String> pendings = map.keys(); pendings.hasMoreElements(); ) {
            try {
                final String compositeKey = pendings.nextElement();
                final int rowId = TableUtil.parseCellIndex(compositeKey, true);
                final int columnId = TableUtil.parseCellColumn(compositeKey);
                final String cellValue = map.get(compositeKey);
                final byte fieldType = this.tableModel.getAnswerType(rowId, columnId);
                final boolean isOptional = this.tableModel.isOptional(rowId, columnId);
                final String[] options = getFieldOptions(rowId, columnId, this.tableModel);
                boolean isValid = true;
                // answer type 21 is a stepper with a numeric range
                if (fieldType == 21) {
                    final int minimum = this.tableModel.getMinValue(rowId, columnId);
                    final int maximum = this.tableModel.getMaxValue(rowId, columnId);
                    int enteredIndex;
                    try {
                        enteredIndex = Integer.parseInt(cellValue);
                    } catch (NumberFormatException e) {

                        enteredIndex = minimum;
                    }
                    if (enteredIndex < minimum || enteredIndex > maximum) {
                        isValid = false;
                    }
                } else {
                    isValid = ScreenSearchHelper.validateInput(cellValue, fieldType, isOptional, options);
                    // Keys whose row parses as -1 are never treated as invalid.
                    if (rowId == -1) {
                        isValid = true;
                    }
                }
                if (!isValid) {
                    boolean replaceActive = true;
                    if (this.activeRow != -1) {
                        final ItemIndex traversalOrder = this.tableModel.getRowOrder();
                        final int priority = traversalOrder.indexOf(this.activeRow);
                        final int candidate = traversalOrder.indexOf(rowId);
                        if (priority <= candidate) {
                            replaceActive = false;
                        }
                    }
                    if (replaceActive) {
                        this.activeRow = rowId;
                        trustedCellKey = compositeKey;
                    }
                }
            } catch (PositionException e) {

            }
        }

        if (this.activeRow != -1) {
            // In the detail form, if the invalid row is the one already shown, only its card is
            // focused and leaving is refused; the field index is the number after the first
            // underscore of the chosen key.
            if (this.tableModel.isDetailMode()) {
                final int rowId = this.activeRow;
                if (rowId == this.tableModel.getSelectedRow()) {
                    final int focusedFieldId =
                            Integer.parseInt(trustedCellKey.substring(trustedCellKey.indexOf("_") + 1));
                    if (this.fieldViews[focusedFieldId] != null) {
                        final View questionView = this.fieldViews[focusedFieldId].getValueView();
                        if (questionView instanceof ErrorReportable
                                && !((ErrorReportable) questionView).isValid()
                                && questionView instanceof BoxEventListener) {

                            final BoxEventListener boxFocusListener = (BoxEventListener) questionView;
                            this.post(new Runnable() {
                                @Override
                                public void run() {
                                    boxFocusListener.focusInput();
                                }
                            });
                        }
                    }
                    return false;
                }

                // If the invalid row is a different row, a completion record is sent and
                // onComplete is posted to return to the table. Posts to one view run in order, so
                // the table is rebuilt before the runnable below selects the invalid row.
                final Option completedOption = new Option(this.tableModel.getScreenId(), true);
                this.listener.sendRecord(completedOption);

                this.post(new Runnable() {
                    @Override
                    public void run() {
                        TableScreenView2.this.onComplete();
                    }
                });

            }

            // Copied into a final local so the posted runnable can reach it.
            final String focusKey = trustedCellKey;
            this.post(new Runnable() {
                @Override
                public void run() {
                    final TableListView list = TableScreenView2.this.tableView;
                    // The current cell values are reported as headers before the selection
                    // changes, so the listener receives the values as they were when validation
                    // failed.
                    list.actionListener.onHeadersChanged(list.collectValues(true));

                    TableScreenView2.this.tableView.clearSelection();
                    final TableRowView activeRowView =
                            TableScreenView2.this.tableView.findRowView(TableScreenView2.this.activeRow);
                    if (activeRowView != null) {
                        activeRowView.updateSelection(true);
                    }

                    // The model's selected row has to be set before restoreSelection, which
                    // reapplies the selection from the model.
                    TableScreenView2.this.tableModel.setSelectedRow(TableScreenView2.this.activeRow);
                    TableScreenView2.this.tableView.restoreSelection();
                    TableScreenView2.this.setDetailEnabled(true);
                    CustomToast.show(
                            TableScreenView2.this.getContext(),
                            TableScreenView2.this.resources.getText("table-invalid-fields"),
                            TableScreenView2.this.tableModel.getToastStyle(),
                            1);
                    TableScreenView2.showKeyboardForField(TableScreenView2.this, focusKey);
                }
            });
            return false;
        }

        return true;
    }

    /**
     * Selecting away from this screen runs the same validation as leaving it.
     */
    @Override
    public boolean setSelectable(final boolean selected) {
        return this.isSearchable();
    }

    @Override
    public void onIconButtonClick(final IconButton button) {
        this.onClick(button);
    }

    /**
     * Takes the new layout state, commits a focused table value when in table mode, hides the
     * keyboard in either mode, then redraws the current mode with the new width.
     */
    @Override
    public void applyLayout(final ScreenSize screenLayoutState) {
        this.screenState = screenLayoutState;
        if (!this.tableModel.isDetailMode()) {
            if (this.tableView != null) {
                this.tableView.commitFocusedValue();
            }
            KeyboardUtils.hideCurrentKeyboard();
        } else {
            KeyboardUtils.hideCurrentKeyboard();
        }
        this.refreshTable();
    }

    /**
     * Lets TableUtil move focus from the newly attached answer view within the current mode.
     */
    @Override
    public void onViewAttached(final View answerView) {
        TableUtil.moveFocus(
                this.editMode,
                false,
                this.tableView,
                answerView,
                this.fieldViews,
                this.tableModel,
                this.selectedRow);
    }

    @Override
    public void onViewDetached(final View view) {
    }

    @Override
    public void onClose() {
        // Only the refresh flag is reset; the widgets stay in place for the next onOpen.
        this.needsRefresh = false;
    }

    @Override
    public void onOpen() {
        // Rows were inserted or removed while the screen was closed, so all bound rows are
        // refreshed at once.
        if (!this.editMode && this.needsRefresh) {

            this.tableView.adapter.notifyDataSetChanged();
        }

        if (this.tableView != null) {

            // Headers are shown only when both the model and the user's table options allow them.
            final boolean showHeaders =
                    this.tableModel.isHeaderVisible() && this.tableSettings.columnHeadersVisible;
            this.tableView.setTableHeadersVisibility(showHeaders);
        }

        if (this.editMode) {
            this.updateNavigationButtons();
        }
        // The scroll state is treated as idle on reopen, so onHeadersChanged sends its data
        // immediately.
        this.scrollY = 0;
        this.bindEditorActions();
    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }

    /**
     * Commits the value of a cell editor whose tag is a Coordinate. The text is read back from the
     * view by TableUtil, so the selection argument is not used. A rejected value returns early
     * with no event, leaving it parked for isSearchable.
     */
    @Override
    public void onChoiceSelected(final View source, final Object selection) {
        if (source == null || this.readOnly) {
            return;
        }
        final Object tag = source.getTag();
        if (tag == null || !(tag instanceof Coordinate)) {
            return;
        }
        final Coordinate cellCoordinate = (Coordinate) tag;
        final int rowId = cellCoordinate.row;
        final int columnId = cellCoordinate.column;
        try {
            final short questionId = this.tableModel.getAnswerId(rowId, columnId);
            final String questionIdLabel = this.tableModel.getAnswerKey(rowId, columnId);
            final byte navCommand = this.tableModel.getEventType(rowId, columnId);
            final String cellValue = TableUtil.readCellValue(this.tableModel, source, rowId, columnId);
            if (!this.storeCellValue(rowId, columnId, cellValue)) {
                return;
            }

            final ChangeEvent changeEvent = new ChangeEvent(questionId, questionIdLabel, cellValue);
            // The model's event type for the cell decides which event kind wraps the change.
            this.listener.enqueue(this.createEvent(navCommand, changeEvent));

            this.pendingValues.remove(TableUtil.cellKey(rowId, columnId));
        } catch (PositionException e) {

        }
    }

    /**
     * Reports the cell that gained focus; any model error leaves nothing sent.
     */
    @Override
    public void onCellSelected(final int rowId, final int columnId) {
        try {
            final FocusChangeData data =
                    new FocusChangeData(
                            this.tableModel.getScreenId(),
                            this.tableModel.getAnswerId(rowId, columnId),
                            this.tableModel.getAnswerKey(rowId, columnId));
            this.listener.enqueue(data);
        } catch (final Exception e) {

        }
    }

    /**
     * Commits at most one editor, the first focused text editor or stepper among the cards, by
     * passing it to onChoiceSelected, which reads and stores its value.
     */
    public final void commitFocusedEdit() {
        for (int fieldIndex = 0; fieldIndex < this.fieldCount; ++fieldIndex) {
            final MultiTextItem field = this.fieldViews[fieldIndex];
            if (field == null) {
                continue;
            }
            final View editor = field.getValueView();
            if (editor instanceof TextItemEditText && ((TextItemEditText) editor).isFocused()) {

                final Object fieldTag = ((TextItemEditText) editor).getTag();
                if (fieldTag != null && fieldTag instanceof Coordinate) {

                    this.onChoiceSelected(editor, null);
                    return;
                }
            } else if (editor instanceof StepperItem) {
                final AutoCompleteTextView focusedEditor = ((StepperItem) editor).getStepperEditText();
                if (focusedEditor != null && focusedEditor.isFocused()) {

                    final Object stepperTag = editor.getTag();
                    if (stepperTag != null && stepperTag instanceof Coordinate) {

                        this.onChoiceSelected(editor, null);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns from the detail form to the table. It does nothing outside edit mode, restores the
     * detail-view icon, removes the form, and builds a new table widget because onEnter discarded
     * the old one.
     */
    @Override
    public void onComplete() {
        if (!this.editMode) {
            return;
        }

        final TitleBarView header = this.headerBar;
        if (header != null) {
            header.setSwitchViewIcons(
                    (Bitmap) this.theme.getDetailViewIcon(false), (Bitmap) this.theme.getDetailViewIcon(true));
        }
        final Registry model = this.tableModel;
        // editMode follows the model rather than being forced to false, so the model must already
        // have left detail mode when this runs.
        this.editMode = model.isDetailMode();
        this.contentContainer.removeView(this.scrollView);
        this.setDetailEnabled(model.getSelectedRow() > -1);

        if (this.hasSettings) {
            this.previewView.showStatus(true, this.settingsKey);
        }
        this.createTableView();
        this.bindEditorActions();
        this.refreshTable();
        if (this.tableView != null) {
            this.tableView.restoreSelection();
        }
    }

    /**
     * Routes IME Done and Next from every table edit text in the current child rows to
     * onEditorAction. Only the row views present at call time are bound, so it is called again
     * after each table build and on open.
     */
    public final void bindEditorActions() {
        if (this.tableView == null) {
            return;
        }

        final int rowViewCount = this.tableView.getChildCount();
        for (int rowIndex = 0; rowIndex < rowViewCount; ++rowIndex) {

            final View rowCandidate = this.tableView.getChildRowAt(rowIndex);
            if (!(rowCandidate instanceof TableRowView)) {
                continue;
            }
            final TableRowView row = (TableRowView) rowCandidate;
            final List<View> cellInputs = (List<View>) AnswerTypes.findViews(row, TableEditText.class, null);
            for (final View inputCandidate : cellInputs) {
                if (inputCandidate instanceof EditText) {
                    final EditText editArea = (EditText) inputCandidate;
                    editArea.setOnEditorActionListener(this);
                }
            }
        }
    }

    /**
     * Re-reads the model value for the cell so pendingValues reflects it, then rebinds what is
     * visible. In table mode, with no refresh pending, only that cell's container is rebound. In
     * edit mode only the card of the selected row is rebound. When a full refresh is pending in
     * table mode nothing is rebound, because onOpen will notify the adapter.
     */
    @Override
    public void onCellUpdated(final int rowId, final int columnId) {

        try {
            final String replacementValue = this.tableModel.getCellValue(rowId, columnId);
            this.storeCellValue(rowId, columnId, replacementValue);
        } catch (PositionException e) {

        }

        final boolean needsFreshBind = this.editMode || this.needsRefresh;

        if (!needsFreshBind) {

            final ViewGroup cellContainer = this.findCellContainer(rowId, columnId);
            TableUtil.bindRow(
                    cellContainer, this.tableModel, rowId, columnId, this.eventSink, this.tracker);

        } else if (this.editMode && rowId == this.tableModel.getSelectedRow()) {

            MultiTextItem targetCard = null;

            // Cards are matched by their Coordinate tag, not by array index; targetCard stays null
            // if no card matches.
            for (final MultiTextItem card : this.fieldViews) {
                final Object tag = card != null ? card.getTag() : null;
                if (tag != null && tag instanceof Coordinate) {
                    final Coordinate tagCoordinate = (Coordinate) tag;
                    if (tagCoordinate.row == rowId && tagCoordinate.column == columnId) {
                        targetCard = card;
                        break;
                    }
                }
            }

            TableUtil.bindRowCells(
                    targetCard, this.tableModel, rowId, columnId, this.eventSink, this.tracker);
        }
    }

    /**
     * Commits every editor before the view switch is requested. Text editors go through
     * storeCellValue. Steppers have their current value written into pendingValues by either
     * callback, since both put the raw value under the cell key. The switch itself is not done
     * here: a record carrying only the screen id is posted to the listener after the keyboard is
     * hidden.
     */
    @Override
    public void onSwitchViewClicked() {

        if (this.tableView != null) {
            this.tableView.commitFocusedValue();
        }

        if (this.editMode) {
            this.commitFocusedEdit();

            for (final MultiTextItem field : this.fieldViews) {
                if (field != null) {
                    final View editor = field.getValueView();
                    if (editor != null) {

                        final Object fieldTag = editor.getTag();
                        if (fieldTag != null && fieldTag instanceof Coordinate) {
                            final Coordinate cellCoordinate = (Coordinate) fieldTag;
                            if (editor instanceof ValidatedEditText) {
                                final String cellValue = ((ValidatedEditText) editor).getText().toString();
                                this.storeCellValue(cellCoordinate.row, cellCoordinate.column, cellValue);
                            } else if (editor instanceof StepperItem) {
                                final StepperItem cardEditor = (StepperItem) editor;
                                if (cardEditor.isValid()) {
                                    this.onFieldFocusChanged(editor, cardEditor.getValue());
                                } else {
                                    this.onFieldValueChanged(editor, cardEditor.getValue());
                                }
                            }
                        }
                    }
                }
            }
        }

        KeyboardUtils.hideCurrentKeyboard();
        this.post(new Runnable() {
            @Override
            public void run() {
                final Option formCommitted = new Option(TableScreenView2.this.tableModel.getScreenId());
                TableScreenView2.this.listener.sendRecord(formCommitted);
            }
        });
    }

    /**
     * Moves focus from answerView to the next card that is focusable and not of the skipped type.
     * Example: four cards, answerView at index 1, card 2 not focusable, card 3 of type 4: card 3
     * gets focus and the keyboard stays open. When no later card qualifies, answerView loses focus
     * and the keyboard is hidden. A card whose type lookup fails is skipped.
     */
    @Override
    public void onViewUpdated(final View answerView) {
        int nextIndex = -1;
        final int totalFields = this.fieldViews.length;

        for (int cursor = 0; cursor < totalFields; ++cursor) {
            if (!this.fieldViews[cursor].getValueView().equals(answerView)) {
                continue;
            }

            for (int scanner = cursor + 1; scanner < totalFields; ++scanner) {

                View candidateView;
                try {
                    candidateView = this.fieldViews[scanner].getValueView();
                    // answer type 20 is skipped when moving to the next field
                    if (!candidateView.isFocusable()
                            || this.tableModel.getAnswerType(this.selectedRow, scanner) == 20) {
                        continue;
                    }
                } catch (PositionException gate) {
                    continue;
                }

                candidateView.requestFocus();
                nextIndex = scanner;
                break;
            }

            // When answerView is the last card there is nothing after it, so its focus is cleared
            // before leaving the loop.
            if (cursor + 1 >= totalFields) {

                answerView.clearFocus();
            }
            break;
        }

        if (nextIndex != -1) {
            try {
                final byte answerKind = this.tableModel.getAnswerType(this.selectedRow, nextIndex);
                // text-like answer types keep the keyboard open
                if (answerKind != 0
                        && answerKind != 1
                        && answerKind != 2
                        && answerKind != 3
                        && answerKind != 4
                        && answerKind != 5
                        && answerKind != 7
                        && answerKind != 17
                        && answerKind != 21
                        && answerKind != 35
                        && answerKind != 23
                        && answerKind != 24) {
                    KeyboardUtils.hideKeyboard(answerView);
                }
            } catch (PositionException gate) {

            }
        } else {

            answerView.clearFocus();
            KeyboardUtils.hideKeyboard(answerView);
        }
    }

    /**
     * In table mode every header is rebound with one shared height, taken from the largest header
     * style y over columns with positive weight, so headers stay aligned while rows scroll. In the
     * detail form each field of the selected row is rebound instead.
     */
    @Override
    public void onScroll() {
        if (!this.editMode) {
            final TableListView list = this.tableView;
            final ArrayList<Byte> headerSizes = new ArrayList<>();
            for (int columnIndex = 0; columnIndex < list.columnCount; columnIndex++) {
                if (list.columnWeights[columnIndex] > 0) {
                    headerSizes.add(Byte.valueOf(list.model.getHeaderStyle(columnIndex).y));
                }
            }
            final int headerHeight = ViewStyles.getThemeColor(ViewStyles.findMaxValue(headerSizes));
            for (int columnIndex = 0; columnIndex < list.columnCount; columnIndex++) {
                // column type 32 has no header to refresh
                if (list.model.getColumnType(columnIndex) != 32) {
                    final Point2 headerStyle = list.model.getHeaderStyle(columnIndex);
                    final byte alignment = list.model.getHeaderAlignment(columnIndex);
                    final String title = list.model.getColumnTitle(columnIndex);
                    final boolean sortable = list.model.isColumnSortable(columnIndex);
                    // The row order's per-column flags give the sort state; a column whose
                    // included flag is set is drawn as descending.
                    final boolean ascending = !list.model.getRowOrder().included[columnIndex];
                    final boolean sorted = list.model.getRowOrder().visited[columnIndex];
                    list.columnHeaders[columnIndex].bind(list.model.getLayoutStyle(), list.model.getValueProvider(),
                            headerStyle, alignment, sortable, sorted, ascending, title, columnIndex, headerHeight,
                            false);
                }
            }
        } else {

            for (int idx = 0; idx < this.fieldCount; ++idx) {
                this.onCellUpdated(this.selectedRow, idx);
            }
        }
    }

    /**
     * Switches to the detail form for the given row. It swaps the switch-view icon to the table
     * icon, removes the table widget and the listeners on its view tree, then shows the scroll
     * view and builds the cards through refreshTable.
     */
    @Override
    public void onEnter(final int newSelectedRow) {

        final TitleBarView header = this.headerBar;
        if (header != null) {
            header.setSwitchViewIcons(
                    (Bitmap) this.theme.getTableViewIcon(false), (Bitmap) this.theme.getTableViewIcon(true));
        }

        // The old table's layout and focus listeners are removed and its adapter dropped before
        // the detail scroll view replaces it. ViewRefresher is posted to the old view after it has
        // left the hierarchy.
        if (this.tableView != null) {
            this.tableView.getViewTreeObserver().removeOnGlobalFocusChangeListener(this.focusListener);
            this.contentContainer.removeView(this.tableView.getHeaderTableRow());
            this.contentContainer.removeView(this.tableView.getSearchTableRow());
            this.contentContainer.removeView(this.tableView);
            this.tableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            final TableListView oldTableView = this.tableView;
            oldTableView.adapter = null;
            oldTableView.post(new ViewRefresher(oldTableView));
            this.tableView = null;
        }

        this.contentContainer.addView(this.scrollView);

        // The detail form is shown even if the model is not in detail mode; editMode simply
        // mirrors the model here.
        this.editMode = this.tableModel.isDetailMode();
        this.selectedRow = newSelectedRow;

        this.setDetailEnabled(true);

        if (this.hasSettings) {
            this.previewView.showStatus(false, null);
        }
        this.refreshTable();
    }

    @Override
    public void onAttached() {
    }

    /**
     * Finds the cell container in the table whose Coordinate tag matches the row and column. It
     * returns null in detail mode, when no table exists, or when the row is not currently a child
     * view of the table.
     */
    public final ViewGroup findCellContainer(final int rowId, final int columnId) {
        if (this.tableModel.isDetailMode()) {
            return null;
        }

        if (this.tableView != null) {
            final int rowViewCount = this.tableView.getChildCount();
            for (int rowIndex = 0; rowIndex < rowViewCount; ++rowIndex) {
                final View rowCandidate = this.tableView.getChildRowAt(rowIndex);
                if (rowCandidate instanceof TableRowView) {
                    final TableRow row = (TableRowView) rowCandidate;
                    final int cellViewCount = row.getChildCount();
                    for (int cellIndex = 0; cellIndex < cellViewCount; ++cellIndex) {
                        if (row.getChildAt(cellIndex) instanceof ViewGroup) {
                            final ViewGroup cellContainer =
                                    (ViewGroup) row.getChildAt(cellIndex);
                            final Object tag = cellContainer.getTag();
                            if (tag != null && tag instanceof Coordinate) {
                                final Coordinate cellCoordinate = (Coordinate) tag;
                                if (cellCoordinate.row == rowId && cellCoordinate.column == columnId) {
                                    return cellContainer;
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds a new table widget each time and wires it up. It registers layout and focus
     * listeners, which onEnter and onDispose must remove, adds the search row (if enabled), the
     * header row and the table to contentContainer in that order, restores the model's selection,
     * and scrolls to any pending row.
     */
    public final void createTableView() {
        final TableListView tableWidget = this.tableView =
                new TableListView(
                        this.getContext(),
                        this.tablet,
                        this.tableModel,
                        this.screenState.width,
                        this.tableSettings,
                        this,
                        this.eventSink,
                        this.readOnly,
                        this.tracker,
                        this.pendingValues,
                        this,
                        this.navigator);
        // A height of 0 with weight 1 makes the table take the space left under the search and
        // header rows.
        final int spanWeight = 1;
        tableWidget.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        (float) spanWeight));
        this.tableView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.focusListener =
                new ViewTreeObserver.OnGlobalFocusChangeListener() {
                    @Override
                    public void onGlobalFocusChanged(
                            final View oldFocus, final View newFocus) {
                        // Focus moving onto anything other than an edit text, a stepper or a view
                        // tagged as a dummy field hides the keyboard; the hide is posted so it
                        // runs after the focus change has finished.
                        if (newFocus == null
                                || newFocus instanceof EditText
                                || newFocus instanceof StepperItem
                                || newFocus.getTag(R.id.tag_field_dummy) != null) {
                            return;
                        }

                        TableScreenView2.this.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        KeyboardUtils.hideKeyboard(newFocus);
                                    }
                                });
                    }
                };
        this.tableView.getViewTreeObserver().addOnGlobalFocusChangeListener(this.focusListener);

        this.tableView.setOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    // The second argument is the RecyclerView scroll state, stored so header
                    // updates can wait until scrolling stops.
                    @Override
                    public void onScrollStateChanged(final RecyclerView recyclerView, final int scrollY) {
                        TableScreenView2.this.scrollY = scrollY;
                    }
                });

        if (this.tableModel.isSearchEnabled()) {
            this.contentContainer.addView(this.tableView.getSearchTableRow());
        }
        this.contentContainer.addView(this.tableView.getHeaderTableRow());
        this.contentContainer.addView(this.tableView);
        this.contentContainer.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        this.tableView.requestFocus();
        this.setDetailEnabled(this.tableModel.getSelectedRow() != -1);

        if (this.tableModel.getSelectedRow() != -1) {
            this.tableView.restoreSelection();
        }

        // pendingScrollRow holds a model row id, so it is turned into a display position through
        // the row order before selecting; the row id is reset so the scroll happens only once.
        if (this.pendingScrollRow >= 0) {
            final int rowId = this.pendingScrollRow;
            final TableListView localTableWidget = this.tableView;
            final int targetIndex = localTableWidget.model.getRowOrder().indexOf(rowId);
            localTableWidget.selectRow(targetIndex);
            this.pendingScrollRow = -1;
        }

        this.bindEditorActions();
    }

    /**
     * Redraws whichever mode the model is in; in table mode tableView must exist, because reload
     * is called on it without a check.
     */
    public final void refreshTable() {
        final Registry model = this.tableModel;
        if (model.isDetailMode()) {
            this.rebuildFields();
        } else {
            this.tableView.reload(this.screenState.width, false);
        }
    }

    /**
     * Refreshes the highlight of one visible row from the row order's visibility and color at that
     * row's position. Rows that are not child views of the table, and any call in edit mode, are
     * ignored.
     */
    @Override
    public void onPendingIndex(final int rowId) {
        if (this.editMode) {
            return;
        }

        final ItemIndex actualOrder = this.tableModel.getRowOrder();

        TableRowView matchedRowView = null;
        boolean rowFound = false;
        if (this.tableView != null) {
            final int rowViewCount = this.tableView.getChildCount();
            for (int rowIndex = 0; rowIndex < rowViewCount; ++rowIndex) {
                final View rowCandidate = this.tableView.getChildRowAt(rowIndex);
                if (rowCandidate instanceof TableRowView) {
                    final TableRowView tableRow = (TableRowView) rowCandidate;
                    final Integer tableRowId =
                            (Integer) tableRow.getTag(R.id.tag_table_row_idx);
                    if (tableRowId != null && tableRowId.intValue() == rowId) {
                        matchedRowView = tableRow;
                        rowFound = true;
                        break;
                    }
                }
            }
        }

        if (rowFound) {
            final int positionInOrder = actualOrder.indexOf(rowId);
            final boolean rowEnabled = actualOrder.isVisible(positionInOrder);
            final int rowHighlightColor = actualOrder.getColor(positionInOrder);
            matchedRowView.highlightEnabled = rowEnabled;
            matchedRowView.highlightColor = rowHighlightColor;
            matchedRowView.updateSelection(matchedRowView.selected);
        }
    }

    /**
     * After a sort or filter, the detail button stays enabled only if the selected row is still in
     * the filtered order. With filteredOrder [4, 7], selecting row 7 keeps it enabled, and row 2
     * disables it. The header sort markers are then updated and all rows are rebound and relaid
     * out before the selection is restored.
     */
    @Override
    public void onReorder() {
        boolean isSorting = false;
        final int currentRow = this.tableModel.getSelectedRow();
        if (currentRow != -1 && this.tableModel.getRowOrder().sorter.filteredCount > 0) {
            for (int sortIndex = 0; sortIndex < this.tableModel.getRowOrder().sorter.filteredCount; ++sortIndex) {
                if (currentRow == this.tableModel.getRowOrder().sorter.filteredOrder[sortIndex]) {
                    isSorting = true;
                    break;
                }
            }
        }
        this.setDetailEnabled(isSorting);

        final TableListView list = this.tableView;
        if (list.displayOptions.columnHeadersVisible) {
            final int headerCount = list.columnHeaders.length;
            for (int columnIndex = 0; columnIndex < headerCount; columnIndex++) {
                final TableColumnHeader header = list.columnHeaders[columnIndex];
                header.setSorted(list.model.getRowOrder().visited[columnIndex]);
                header.setSortOrder(!list.model.getRowOrder().included[columnIndex]);
            }
        }
        list.adapter.notifyDataSetChanged();
        list.requestLayout();

        this.tableView.restoreSelection();
    }

    /**
     * Done hides the keyboard and clears focus; Next moves to the next table cell using the view's
     * Coordinate tag, or to the next card in the form; Previous is consumed without moving. Any
     * other action, or a non-EditText view, is left to the system.
     */
    @Override
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent ev) {
        if (view != null && view instanceof EditText) {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardUtils.hideKeyboard(view);
                view.clearFocus();
                return true;
            }

            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                if (!this.editMode) {

                    final Object tag = view.getTag();
                    return TableUtil.focusNextCell(
                            view, (Coordinate) tag, this.tableView);
                } else {

                    this.onViewUpdated(view);
                    return true;
                }
            }

            if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {

                return true;
            }
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Row views may be rebuilt after a configuration change, so the selection highlight is
        // reapplied from the model.
        super.onConfigurationChanged(newConfig);
        if (this.tableView != null) {
            this.tableView.restoreSelection();
        }
    }

    /**
     * Refreshes the value-info caption of the card at the given column from the model's text and
     * style; it is ignored outside edit mode.
     */
    @Override
    public void onTabSelected(final int index) {
        if (!this.editMode) {
            return;
        }

        final int currentRow = this.selectedRow;
        final MultiTextItem card = this.fieldViews[index];
        try {
            final String labelCaption = this.tableModel.getValueInfo(currentRow, index);
            final Point2 captionStyle = this.tableModel.getValueInfoStyle(currentRow, index);
            ViewStyles.applyTextStyleWithGravity(card.valueInfoTextView, captionStyle, (byte) 0, captionStyle.color);
            card.valueInfoTextView.setText(labelCaption);
            card.updateLayoutGravity(false, null, null);
            card.invalidate();
        } catch (PositionException e) {

        }
    }

    /**
     * Revalidates every cell of the new row, so out-of-range values are parked, and marks the
     * table for a full refresh. In edit mode the cards are rebuilt at once.
     */
    @Override
    public void onItemInserted(final int rowId) {
        for (int columnId = 0; columnId < this.fieldCount; ++columnId) {
            try {
                final String replacementValue = this.tableModel.getCellValue(rowId, columnId);
                this.storeCellValue(rowId, columnId, replacementValue);
            } catch (PositionException e) {

            }
        }
        this.needsRefresh = true;
        if (this.editMode) {
            this.rebuildFields();
        }
    }

    @Override
    public void onRefresh() {
        System.out.println("ReloadTableFully");
        // A full reload, unlike refreshTable, which reloads without the full flag.
        this.tableView.reload(this.screenState.width, true);
    }

    /**
     * Focuses the editor for the given cell and shows the keyboard. In table mode the row is
     * selected first. If the cell has no view yet, it is remembered in pendingFocus for
     * onGlobalLayout to handle after the next layout pass.
     */
    @Override
    public void onFirstCell(final int rowId, final int fieldIdx) {
        if (!this.editMode) {

            final ViewGroup cellContainer = this.findCellContainer(rowId, fieldIdx);
            final View cellEditor =
                    cellContainer != null ? cellContainer.getChildAt(0) : null;
            this.onSelection(rowId);

            if (cellEditor == null) {

                this.pendingFocus = new CellRef(rowId, fieldIdx);
            } else if (!cellEditor.isFocused()) {

                cellEditor.requestFocus();
                KeyboardUtils.showKeyboard(cellEditor);
            }
        } else {

            // In edit mode each card whose Coordinate tag matches and whose editor is not already
            // focused gets focus.
            for (final MultiTextItem card : this.fieldViews) {
                if (card != null) {
                    final Coordinate cardCoordinate = (Coordinate) card.getTag();
                    final View cardEditor = card.getValueView();
                    if (cardCoordinate != null
                            && cardCoordinate.row == rowId
                            && cardCoordinate.column == fieldIdx
                            && !cardEditor.isFocused()) {

                        cardEditor.requestFocus();
                        KeyboardUtils.showKeyboard(cardEditor);
                    }
                }
            }
        }
    }

    /**
     * In table mode this clears the selected row and unhighlights every tagged row view; in detail
     * mode it does nothing.
     */
    @Override
    public void onLeave(final int rowIdx) {
        if (!this.tableModel.isDetailMode()) {

            this.setDetailEnabled(false);
            this.selectedRow = -1;

            final int rowViewCount = this.tableView.getChildCount();
            for (int rowIndex = 0; rowIndex < rowViewCount; ++rowIndex) {

                final View rowCandidate = this.tableView.getChildRowAt(rowIndex);
                if (rowCandidate instanceof TableRowView) {

                    final Integer rowTag =
                            (Integer) rowCandidate.getTag(R.id.tag_table_row_idx);
                    if (rowTag != null) {

                        final TableRowView rowView = (TableRowView) rowCandidate;
                        rowView.updateSelection(false);
                    }
                }
            }
        }
    }

    @Override
    public void onOptionsChanged(final TableOptions settings) {

        // The new options are stored first so that a later table build uses them.
        this.tableSettings = settings;
        this.refreshTable();
    }

    /**
     * DPAD_UP is consumed for both down and up actions, so it never reaches the parent; focus is
     * moved only on the down action and only when an EditText holds focus.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final int keyCode = event.getKeyCode();
        final int action = event.getAction();
        // the up key is consumed here and moves the focus inside the table
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (action == KeyEvent.ACTION_DOWN) {
                final View currentFocus = ClientProxy.getInstance().getActivity().getCurrentFocus();
                if (currentFocus instanceof EditText) {
                    TableUtil.moveFocus(
                            this.editMode,
                            false,
                            this.tableView,
                            currentFocus,
                            this.fieldViews,
                            this.tableModel,
                            this.selectedRow);
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * In the detail form a click first commits the focused edit. The previous and next controls
     * then move to the neighbouring row in row order; the row order returns the same row when no
     * neighbour exists, and then nothing else happens. Clicking the preview component opens the
     * table options dialog in either mode.
     */
    @Override
    public void onClick(final View clickedView) {

        if (this.tableModel.isDetailMode()) {
            this.commitFocusedEdit();

            if (clickedView != null
                    && (clickedView == this.prevRowButton || clickedView == this.prevRowText)) {

                KeyboardUtils.hideCurrentKeyboard();
                this.prevRowButton.setPressed(true);
                this.targetRow = this.tableModel.getSelectedRow();
                final int previousRow = this.tableModel.getRowOrder().findPrevious(this.targetRow);
                if (previousRow != this.targetRow) {
                    this.targetRow = previousRow;

                    // The row switch is posted so the click finishes first; onRowAdded selects the
                    // row and refreshTable rebuilds the cards for it.
                    this.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    TableScreenView2.this.onRowAdded(TableScreenView2.this.targetRow);
                                    TableScreenView2.this.refreshTable();
                                }
                            });
                }
            } else if (clickedView != null
                    && (clickedView == this.nextRowButton
                    || clickedView == this.nextRowText)) {

                KeyboardUtils.hideCurrentKeyboard();
                this.nextRowButton.setPressed(true);
                this.targetRow = this.tableModel.getSelectedRow();
                final int nextRow = this.tableModel.getRowOrder().findNext(this.targetRow);
                if (nextRow != this.targetRow) {
                    this.targetRow = nextRow;

                    this.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    TableScreenView2.this.onRowAdded(TableScreenView2.this.targetRow);
                                    TableScreenView2.this.refreshTable();
                                }
                            });
                }
            }
        }

        if (clickedView != null && clickedView == this.previewView) {
            KeyboardUtils.hideCurrentKeyboard();
            this.onAction2();
        }
    }

    /**
     * Shows each navigation control only when a neighbouring row exists. INVISIBLE keeps the
     * controls' space so the other side does not shift, and the whole bar is removed from the
     * layout when neither side applies. It needs the views created by rebuildFields.
     */
    public final void updateNavigationButtons() {
        final int currentRow = this.tableModel.getSelectedRow();
        boolean showNext = false;
        boolean showPrev = false;

        final int lowerBound = this.tableModel.getRowOrder().findPrevious(currentRow);
        if (lowerBound != currentRow) {
            showPrev = true;
        }
        final int upperBound = this.tableModel.getRowOrder().findNext(currentRow);
        if (upperBound != currentRow) {
            showNext = true;
        }

        this.navigationLayout.setVisibility(
                showPrev || showNext ? View.VISIBLE : View.GONE);

        this.prevRowButton.setPressed(false);
        this.prevRowButton.setVisibility(
                showPrev ? View.VISIBLE : View.INVISIBLE);
        this.prevRowText.setVisibility(showPrev ? View.VISIBLE : View.INVISIBLE);

        this.nextRowButton.setPressed(false);
        this.nextRowButton.setVisibility(
                showNext ? View.VISIBLE : View.INVISIBLE);
        this.nextRowText.setVisibility(showNext ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Rebuilds the detail form for the model's selected row. The navigation bar is created once
     * and then reused, and each column gets a new card that combines header, subtext, caption and
     * editor. Parked values override the editor text so unaccepted input survives a rebuild. A
     * column whose card cannot be built is left null.
     */
    public final void rebuildFields() {
        if (this.rowContainer != null) {
            this.rowContainer.removeAllViewsInLayout();
        }

        final LinearLayout navigationArea;
        if (this.navigationLayout == null) {
            navigationArea =
                    (LinearLayout)
                            Logger.inflateLayout(
                                    R.layout.table_form_navigation_linear_layout,
                                    null);
            final Point2 textStyle = this.tableModel.getNavigationStyle();
            this.prevRowText = (TextView) navigationArea.findViewById(R.id.TablePrevRowText);
            ViewStyles.applyTextStyle(this.prevRowText, textStyle);
            this.prevRowText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            this.prevRowText.setText(this.resources.getText("command-previous-row"));
            this.prevRowText.setLines(2);
            this.prevRowText.setEllipsize(TextUtils.TruncateAt.END);
            this.prevRowText.setOnClickListener(this);
            this.nextRowText = (TextView) navigationArea.findViewById(R.id.TableNextRowText);
            ViewStyles.applyTextStyleWithGravity(this.nextRowText, textStyle, (byte) 0, textStyle.color);
            this.nextRowText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            this.nextRowText.setText(this.resources.getText("command-next-row"));
            this.nextRowText.setLines(2);
            this.nextRowText.setEllipsize(TextUtils.TruncateAt.END);
            this.nextRowText.setOnClickListener(this);
            this.prevRowButton = (IconButton) navigationArea.findViewById(R.id.TablePrevRowImageButton);
            this.prevRowButton.setContentDescription("TS_PREVIOUS");
            this.prevRowButton.setBackgroundBitmaps(
                    (Bitmap) this.theme.getPreviousIcon(false), (Bitmap) this.theme.getPreviousIcon(true));
            this.prevRowButton.setOnIconButtonClickListener(this);
            this.nextRowButton = (IconButton) navigationArea.findViewById(R.id.TableNextRowImageButton);
            this.nextRowButton.setContentDescription("TS_NEXT");
            this.nextRowButton.setBackgroundBitmaps(
                    (Bitmap) this.theme.getNextIcon(false), (Bitmap) this.theme.getNextIcon(true));
            this.nextRowButton.setOnIconButtonClickListener(this);
        } else {

            // The reused bar may still sit in its earlier parent and must be detached before it is
            // added again.
            if (this.navigationLayout.getParent() != null) {
                final ViewGroup navigationParent = (ViewGroup) this.navigationLayout.getParent();
                navigationParent.removeView(this.navigationLayout);
            }
            navigationArea = this.navigationLayout;
        }
        this.navigationLayout = navigationArea;
        this.rowContainer.addView(navigationArea);

        this.updateNavigationButtons();

        final int currentRow = this.tableModel.getSelectedRow();

        for (int fieldIndex = 0; fieldIndex < this.fieldCount; ++fieldIndex) {
            final Context context = this.getContext();
            final Registry model = this.tableModel;
            final ValueTextView headerTextView = new ValueTextView(context);
            TableUtil.bindHeaderText(headerTextView, model, fieldIndex);

            final Context context2 = this.getContext();
            final Registry model2 = this.tableModel;
            final ValueTextView subTextView = new ValueTextView(context2);
            TableUtil.bindSubText(subTextView, model2, fieldIndex);

            final Context context3 = this.getContext();
            final Registry model3 = this.tableModel;
            final ValueTextView captionView = new ValueTextView(context3);
            TableUtil.bindTextCell(captionView, model3, currentRow, fieldIndex);

            final Context cellContext = this.getContext();
            final Registry model4 = this.tableModel;
            final View cellEditor =
                    TableUtil.createCellView(
                            cellContext,
                            this.tablet,
                            model4,
                            currentRow,
                            fieldIndex,
                            this.eventSink,
                            this.tracker,
                            this,
                            this.navigator,
                            this,
                            this);

            cellEditor.setTag(R.id.tag_view_index, Integer.valueOf(fieldIndex));

            final String cachedValue = TableUtil.cellKey(currentRow, fieldIndex);
            // A parked value is shown instead of the model value; a stepper receives it through
            // its inner edit text.
            if (cellEditor instanceof TextView && this.pendingValues.containsKey(cachedValue)) {
                ((TextView) cellEditor).setText(this.pendingValues.get(cachedValue));
            } else if (cellEditor instanceof StepperItem && this.pendingValues.containsKey(cachedValue)) {
                final AutoCompleteTextView stepperEditor = ((StepperItem) cellEditor).getStepperEditText();
                if (stepperEditor != null) {
                    stepperEditor.setText(this.pendingValues.get(cachedValue));
                }
            }

            MultiTextItem stepperField = null;
            try {
                final Registry model5 = this.tableModel;
                // Each model attribute falls back to a default such as 0 or false when the
                // position is rejected, so one bad attribute does not stop the card from being
                // built.
                byte labelPosition;
                try {
                    labelPosition = model5.getLabelAlignment(currentRow, fieldIndex);
                } catch (PositionException pe) {
                    pe.printStackTrace();
                    labelPosition = 0;
                }

                final Registry model6 = this.tableModel;
                byte answerType;
                try {
                    answerType = model6.getAnswerType(currentRow, fieldIndex);
                } catch (PositionException pe) {
                    pe.printStackTrace();
                    answerType = 0;
                }

                final Registry model7 = this.tableModel;
                try {
                    model7.getCellState(currentRow, fieldIndex);
                } catch (PositionException pe) {
                    pe.printStackTrace();
                }

                final Registry model8 = this.tableModel;
                try {
                    model8.getCellLabels(currentRow, fieldIndex);
                } catch (PositionException pe) {
                    pe.printStackTrace();
                }

                final Registry model9 = this.tableModel;
                boolean indentOrHighlight;
                try {
                    indentOrHighlight = model9.isHighlighted(currentRow, fieldIndex);
                } catch (PositionException pe) {
                    pe.printStackTrace();
                    indentOrHighlight = false;
                }

                final Registry model10 = this.tableModel;
                int valueHint;
                try {
                    valueHint = model10.getValueHint(currentRow, fieldIndex);
                } catch (PositionException pe) {
                    pe.printStackTrace();
                    valueHint = 0;
                }

                final Registry model11 = this.tableModel;
                byte dynamicLabels;
                try {
                    dynamicLabels = model11.getLabelMode(currentRow, fieldIndex);
                } catch (PositionException pe) {
                    pe.printStackTrace();
                    dynamicLabels = 0;
                }

                final Registry model12 = this.tableModel;
                byte toggleIndex;
                try {
                    toggleIndex = model12.getToggleIndex(currentRow, fieldIndex);
                } catch (PositionException pe) {
                    pe.printStackTrace();
                    toggleIndex = 0;
                }

                final Registry model13 = this.tableModel;
                byte applyStrict;
                try {
                    applyStrict = model13.getStrictMode(currentRow, fieldIndex);
                } catch (PositionException pe) {
                    pe.printStackTrace();
                    applyStrict = 0;
                }

                stepperField =
                        new MultiTextItem(
                                this.getContext(),
                                this.tableModel.getDisplayMode(),
                                labelPosition,
                                answerType,
                                indentOrHighlight,
                                valueHint,
                                dynamicLabels,
                                headerTextView,
                                subTextView,
                                cellEditor,
                                captionView,
                                false,
                                toggleIndex,
                                applyStrict,
                                this.tableModel.getLayoutStyle(), false);

                // The Coordinate tag set here is how onCellUpdated, onFirstCell and
                // commitFocusedEdit find the card for a cell.
                TableUtil.tagCellPosition(stepperField, currentRow, fieldIndex);

                this.rowContainer.addView(stepperField);

                // Margins and paddings come from the model per cell; a PositionException here
                // discards the card, leaving its slot null.
                ViewStyles.applyMarginsToViews(
                        this.tableModel.getMargins(currentRow, fieldIndex),
                        stepperField);
                ViewStyles.applyPaddingToViews(
                        this.tableModel.getPaddings(currentRow, fieldIndex),
                        stepperField);
            } catch (PositionException pe) {
                stepperField = null;
            }

            this.fieldViews[fieldIndex] = stepperField;
        }

        // Walking from the last column back, the last required text-like editor gets Done and this
        // view as its editor listener, and every earlier one gets Next. Example: eligible fields 1
        // and 3 give field 3 Done and field 1 Next.
        if (this.fieldViews != null) {
            boolean primaryFocusAssigned = false;
            for (int fieldIndex = this.fieldViews.length - 1; fieldIndex >= 0; fieldIndex--) {
                final MultiTextItem card = this.fieldViews[fieldIndex];
                if (card == null) {
                    continue;
                }
                try {
                    final View cardView = card.getValueView();
                    if (cardView == null) {
                        continue;
                    }
                    final byte answerType =
                            this.tableModel.getAnswerType(currentRow, fieldIndex);
                    final boolean isOptional = this.tableModel.isOptional(currentRow, fieldIndex);
                    if (isOptional) {
                        continue;
                    }
                    // text, number and stepper fields get keyboard actions
                    if (!((answerType >= 0 && answerType <= 5)
                            || answerType == 21
                            || answerType == 7)) {
                        continue;
                    }
                    if (isOptional) {
                        continue;
                    }
                    View editView;
                    if (cardView instanceof StepperItem) {
                        final StepperItem card2 = (StepperItem) cardView;
                        editView = card2.getStepperEditText();
                    } else {
                        editView = cardView;
                    }
                    if (editView == null
                            || !(editView instanceof EditText)
                            || !editView.isFocusable()) {
                        continue;
                    }
                    if (!primaryFocusAssigned) {
                        ((EditText) editView).setOnEditorActionListener(this);
                        ViewStyles.setImeAction((EditText) editView, EditorInfo.IME_ACTION_DONE);
                        primaryFocusAssigned = true;
                    } else {
                        ViewStyles.setImeAction((EditText) editView, EditorInfo.IME_ACTION_NEXT);
                    }
                } catch (PositionException e) {

                }
            }
        }
    }

    /**
     * In table mode the row is highlighted. If the row is not fully visible, the selection is
     * restored on the next loop pass and the highlight is retried after 200 ms, once scrolling has
     * had time to bring the row in. In edit mode the cards are rebuilt for the new row.
     */
    @Override
    public void onSelection(final int rowId) {
        if (!this.editMode) {
            if (this.selectedRow != rowId) {
                this.selectedRow = rowId;
                if (this.tableView != null && !this.highlightRow(rowId)) {

                    this.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    if (TableScreenView2.this.tableView
                                            != null) {
                                        TableScreenView2.this.tableView.restoreSelection();
                                    }
                                }
                            });

                    this.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    TableScreenView2.this.highlightRow(rowId);
                                }
                            },
                            200L);
                }
            }
            this.setDetailEnabled(true);
        } else {
            this.selectedRow = rowId;
            this.refreshTable();
        }
    }

    /**
     * Sets the selection state of every tagged row view so only the given row is selected. It
     * returns true only when that row lies strictly inside the table's drawing rect. With a rect
     * from 0 to 800 and a row at top 760 with height 60, the bottom is 820, so the result is
     * false.
     */
    public final boolean highlightRow(final int rowId) {
        if (this.tableView == null) {
            return false;
        }

        final int rowViewCount = this.tableView.getChildCount();
        boolean rowFound = false;
        for (int rowIndex = 0; rowIndex < rowViewCount; ++rowIndex) {

            final View rowCandidate = this.tableView.getChildRowAt(rowIndex);
            if (rowCandidate instanceof TableRowView) {

                final Integer rowTag =
                        (Integer) rowCandidate.getTag(R.id.tag_table_row_idx);
                if (rowTag != null) {

                    final TableRowView rowView = (TableRowView) rowCandidate;

                    final Rect drawingRect = new Rect();
                    this.tableView.getDrawingRect(drawingRect);

                    final float rowTop = rowView.getTop();
                    final float rowBottom = rowView.getHeight() + rowTop;

                    final boolean isSelectedRow = rowTag.intValue() == rowId;
                    if (isSelectedRow && !rowView.selected) {
                        rowView.updateSelection(true);
                    } else if (!isSelectedRow && rowView.selected) {
                        rowView.updateSelection(false);
                    }

                    if (drawingRect.top < rowTop
                            && drawingRect.bottom > rowBottom
                            && !rowFound
                            && isSelectedRow) {
                        rowFound = true;
                    }
                }
            }
        }

        return rowFound;
    }

    /**
     * Shows the value received for the focused column in that card's value-info text; it is
     * ignored outside edit mode.
     */
    @Override
    public void onPageLoaded(final int focusedColumn, final String value) {
        if (!this.editMode) {
            return;
        }

        final int currentRow = this.selectedRow;
        final MultiTextItem card = this.fieldViews[focusedColumn];
        try {
            this.tableModel.getValueInfoStyle(currentRow, focusedColumn);
            card.setValueInfoText(value, false);
        } catch (PositionException e) {

        }
    }

    @Override
    public void onRowTapped(final int rowId) {
        // Reports the tapped row together with the screen id.
        final IndexRange rangeData = new IndexRange(this.tableModel.getScreenId(), rowId);
        this.listener.enqueue(rangeData);
    }

    /**
     * Clears the local selection. If the model defines a row event for the index, an event with an
     * empty value is enqueued; otherwise the detail button is disabled and the model deselects
     * that row.
     */
    @Override
    public void onRowRemoved(final int remainingCount) {
        this.selectedRow = -1;

        if (this.tableModel.hasRowEvent(remainingCount)) {

            final ChangeEvent eraseEvent =
                    new ChangeEvent(
                            this.tableModel.getRowAnswerId(remainingCount),
                            this.tableModel.getRowAnswerKey(remainingCount),
                            "");
            this.listener.enqueue(this.createEvent(this.tableModel.getRowEventType(remainingCount), eraseEvent));
        } else {

            this.setDetailEnabled(false);
            this.tableModel.deselectRow(remainingCount);
        }
    }

    /**
     * Selects a row. It does nothing when the table is empty or the row is already selected. A
     * read-only table sends a timed event with value "X" when the row has an answer id. An
     * editable table enqueues an "X" event when the row has a row event, otherwise it selects the
     * row in the model and enables the detail button.
     */
    @Override
    public void onRowAdded(final int rowId) {
        this.tableModel.getRowAnswerId(rowId);
        this.tableModel.getRowAnswerKey(rowId);
        this.tableModel.getRowCount();
        if (this.tableModel.getRowCount() == 0) {
            return;
        }

        if (this.selectedRow == rowId) {
            return;
        }

        this.selectedRow = rowId;
        if (this.readOnly) {

            if (this.tableModel.getRowAnswerId(rowId) != -1) {

                final ChangeEvent readOnlyEvent =
                        new ChangeEvent(
                                this.tableModel.getRowAnswerId(rowId), this.tableModel.getRowAnswerKey(rowId), "X");
                this.listener.sendTimed(readOnlyEvent, this.tableModel.getScreenId());
            }

        } else {

            if (this.tableModel.hasRowEvent(rowId)) {

                final ChangeEvent triggerEvent =
                        new ChangeEvent(
                                this.tableModel.getRowAnswerId(rowId),
                                this.tableModel.getRowAnswerKey(rowId),
                                "X");
                this.listener.enqueue(this.createEvent(this.tableModel.getRowEventType(rowId), triggerEvent));
            } else {

                this.setDetailEnabled(true);
                this.tableModel.setSelectedRow(rowId);
            }
        }
    }

    /**
     * Handles text typed into a table cell. A rejected value stays parked and produces no event.
     * An accepted value is sent through the cell's event type, with the option key in place of the
     * text where the answer type requires it.
     */
    @Override
    public void onCellTextChanged(final int rowId, final int columnId, final String value) {
        try {
            final byte fieldType = this.tableModel.getAnswerType(rowId, columnId);
            if (!this.storeCellValue(rowId, columnId, value)) {
                return;
            }

            final short questionId = this.tableModel.getAnswerId(rowId, columnId);
            final String questionIdLabel = this.tableModel.getAnswerKey(rowId, columnId);
            final byte navCommand = this.tableModel.getEventType(rowId, columnId);
            // answer type 6 stores the option key instead of the shown text
            final String cellValue =
                    fieldType == 6
                            ? this.tableModel.getOptionKey(rowId, columnId, value)
                            : value;
            this.pendingValues.remove(TableUtil.cellKey(rowId, columnId));

            final ChangeEvent changeEvent = new ChangeEvent(questionId, questionIdLabel, cellValue);
            this.listener.enqueue(this.createEvent(navCommand, changeEvent));
        } catch (PositionException e) {

        }
    }

    /**
     * Records the raw value for the view's cell without validation; isSearchable and rebuildFields
     * pick it up later.
     */
    @Override
    public void onFieldValueChanged(final View sourceView, final String value) {
        final Object sourceTag = sourceView.getTag();
        if (sourceTag != null && sourceTag instanceof Coordinate) {
            final Coordinate cellCoordinate = (Coordinate) sourceTag;
            this.pendingValues.put(TableUtil.cellKey(cellCoordinate.row, cellCoordinate.column), value);
        }
    }

    @Override
    public void onFieldFocusChanged(final View sourceView, final String value) {
        final Object sourceTag = sourceView.getTag();
        if (sourceTag != null && sourceTag instanceof Coordinate) {
            sourceView.toString();
            final Coordinate cellCoordinate = (Coordinate) sourceTag;
            this.pendingValues.put(TableUtil.cellKey(cellCoordinate.row, cellCoordinate.column), value);
        }
    }

    /**
     * Returns false when the value is rejected and parked under the cell key, and true when it is
     * accepted. Any PositionException from the model also ends in true, leaving pendingValues
     * unchanged.
     */
    public final boolean storeCellValue(final int rowId, final int fieldId, final String fieldValue) {
        try {
            final Registry model = this.tableModel;
            final byte fieldType = model.getAnswerType(rowId, fieldId);

            final boolean isOptional = model.isOptional(rowId, fieldId);
            final String[] options = getFieldOptions(rowId, fieldId, model);
            // For a stepper cell the value must parse as an int within [minimum, maximum]. With
            // min 1 and max 10, "12" is parked as pending and false is returned. A non-numeric
            // value throws NumberFormatException, which the outer catch turns into true. An
            // accepted stepper value clears any older pending entry.
            if (fieldType == 21) {
                final int minimum = model.getMinValue(rowId, fieldId);
                final int maximum = model.getMaxValue(rowId, fieldId);
                final int enteredIndex = Integer.parseInt(fieldValue);
                if (enteredIndex < minimum || enteredIndex > maximum) {
                    this.pendingValues.put(TableUtil.cellKey(rowId, fieldId), fieldValue);
                    return false;
                }
                this.pendingValues.remove(TableUtil.cellKey(rowId, fieldId));
            } else {
                if (!ScreenSearchHelper.validateInput(fieldValue, fieldType, isOptional, options)) {
                    this.pendingValues.put(TableUtil.cellKey(rowId, fieldId), fieldValue);
                    return false;
                }

                if (this.pendingValues.size() > 0) {
                    this.pendingValues.remove(TableUtil.cellKey(rowId, fieldId));
                }
            }
        } catch (Exception e) {

        }
        return true;
    }

    /**
     * Drops every parked value of the removed row so isSearchable cannot report a row that no
     * longer exists, clears the selection if it was that row, and marks the table for a full
     * refresh.
     */
    @Override
    public void onItemRemoved(final int rowId) {

        for (int columnId = 0; columnId < this.fieldCount; ++columnId) {
            this.pendingValues.remove(TableUtil.cellKey(rowId, columnId));
        }

        if (this.selectedRow == rowId) {

            this.selectedRow = -1;
            this.setDetailEnabled(false);
        }
        this.needsRefresh = true;
    }

    @Override
    public void onJump(final int rowId) {
        this.tableView.focusCell(rowId);
    }

    @Override
    public void onGroupMessage(final String[] suggestions) {
        // The suggestions are written into the table and then reported the same way as header
        // changes.
        if (suggestions != null) {
            this.tableView.fillValues(suggestions);
            this.onHeadersChanged(suggestions);
        }
    }

    /**
     * Defers the scroll to the given row until the table has processed the current change;
     * pendingScrollRow carries the row into the posted runnable and is reset afterwards.
     */
    @Override
    public void onLastCell(final int rowId, final int columnId) {
        this.pendingScrollRow = rowId;
        this.post(
                new Runnable() {
                    @Override
                    public void run() {
                        final int actualIndex =
                                TableScreenView2.this.tableModel.getRowOrder()
                                        .indexOf(TableScreenView2.this.pendingScrollRow);
                        TableScreenView2.this.tableView.selectRow(actualIndex);
                        TableScreenView2.this.pendingScrollRow = -1;
                    }
                });
    }

    /**
     * Sends the values at once when the table is idle; otherwise a background thread waits for
     * scrolling to stop before sending them.
     */
    @Override
    public void onHeadersChanged(final String[] headers) {
        final AnswerData data = new AnswerData(this.tableModel.getScreenId(), headers);
        if (this.scrollY == 0) {
            this.listener.enqueue(data);
        } else {

            new ScrollSettleThread(this, data).start();
        }
    }

    @Override
    public void setDetailButtonEnabled(final boolean enabled) {
        final TitleBarView header = this.headerBar;
        if (header != null) {
            header.setSwitchViewButtonEnabled(enabled);
        }
    }

    /**
     * The switch-view button is enabled only when the model allows switching, the caller asks for
     * it, and the table is not read-only.
     */
    public void setDetailEnabled(final boolean enable) {
        final TitleBarView header = this.headerBar;
        if (header != null) {
            header.setSwitchViewButtonEnabled(this.canSwitchView && enable && !this.readOnly);
        }
    }

    /**
     * Commits the focused table value before opening the options dialog, so the dialog does not
     * open over an uncommitted edit. The dialog width is the smaller display side, which keeps the
     * same width in both orientations.
     */
    @Override
    public void onAction2() {
        if (this.tableView != null) {
            this.tableView.commitFocusedValue();
        }

        this.settingsDialog =
                new TableOptionsDialog(
                        this.tableSettings,
                        this,
                        this.tableModel.isSearchEnabled(),
                        this.tableModel.isHeaderVisible(), this.tableModel);

        final int dialogWidth = ClientProxy.getInstance().getSmallerDisplaySide();
        this.settingsDialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.settingsDialog.show();
    }

    @Override
    public void onDetached() {
    }

    /**
     * Runs after each layout pass of the table and completes a focus request deferred by
     * onFirstCell or the constructor. If the cell is not laid out yet the request is kept for the
     * next pass; once the editor is found, the request is cleared whether or not focus had to
     * move.
     */
    @Override
    public void onGlobalLayout() {
        final CellRef focusTarget = this.pendingFocus;
        if (focusTarget != null && !this.editMode) {
            try {
                final ViewGroup cellContainer =
                        this.findCellContainer(focusTarget.row, focusTarget.column);
                View cellEditor = null;

                if (cellContainer != null) {
                    cellEditor = cellContainer.getChildAt(0);
                }

                if (cellEditor == null) {
                    return;
                }

                if (cellEditor instanceof ValidatedEditText && !cellEditor.isFocused()) {

                    cellEditor.requestFocus();
                    KeyboardUtils.showKeyboard(cellEditor);
                } else if (cellEditor instanceof StepperField) {
                    final StepperField stepper = (StepperField) cellEditor;
                    final AutoCompleteTextView editText = stepper.getStepperEditText();
                    if (editText != null && !editText.isFocused()) {

                        editText.requestFocus();
                        KeyboardUtils.showKeyboard(editText);
                    }
                }

                this.pendingFocus = null;
            } catch (final Exception e) {
                Logger.logError(e, new StringBuilder("Exception in getViewTreeObserver: "),
                        "TableScreenView");
            }
        }
    }

    /**
     * The tree observer listeners are removed right away. Dismissing the dialog and releasing the
     * table adapter are posted, so they run after the current dispatch instead of changing views
     * in the middle of it.
     */
    @Override
    public void onDispose() {
        if (this.tableView != null) {
            this.tableView
                    .getViewTreeObserver()
                    .removeOnGlobalLayoutListener(this);
            this.tableView
                    .getViewTreeObserver()
                    .removeOnGlobalFocusChangeListener(this.focusListener);
        }

        this.post(
                new Runnable() {
                    @Override
                    public void run() {
                        final Dialog dialog = TableScreenView2.this.settingsDialog;
                        if (dialog != null && dialog.isShowing()) {
                            TableScreenView2.this.settingsDialog.dismiss();
                        }

                        final TableListView localTableWidget =
                                TableScreenView2.this.tableView;
                        if (localTableWidget != null) {
                            localTableWidget.adapter = null;
                            localTableWidget.post(new ViewRefresher(localTableWidget));
                            TableScreenView2.this.tableView = null;
                        }
                    }
                });
    }

    /** Waits until the table has stopped scrolling before sending the answer data. */
    private static class ScrollSettleThread extends Thread {
        private final TableScreenView2 owner;
        private final AnswerData data;

        ScrollSettleThread(final TableScreenView2 owner, final AnswerData data) {
            this.owner = owner;
            this.data = data;
        }

        @Override
        public void run() {
            // Checks the scroll state every 100 ms; the loop ends only when the scroll listener
            // reports 0, and an interrupt just starts the next check.
            while (this.owner.scrollY != 0) {
                try {

                    final int pollIntervalMs = 100;
                    Thread.sleep(pollIntervalMs);
                } catch (final InterruptedException e) {
                }
            }
            // The enqueue is posted back to the view, so it runs on the view's thread rather than
            // on this background thread.
            this.owner.post(new DispatchRunnable(this));
        }

        /**
         * Carries the waiting thread so the enqueue can use its owner and data after the thread
         * has finished.
         */
        private static class DispatchRunnable implements Runnable {
            private final ScrollSettleThread thread;

            DispatchRunnable(final ScrollSettleThread thread) {
                this.thread = thread;
            }

            @Override
            public void run() {
                this.thread.owner.listener.enqueue(this.thread.data);
            }
        }
    }
}
