/*
 * Declares a table and questionnaire model that is addressed in two ways. Single-argument methods
 * take a question id; two-argument methods take an (aid, nid) answer position and may throw
 * PositionException. The abstract getters hold the data. The long run of defaults gives the names
 * that table views and sort and search indexes read, each forwarding to exactly one getter, so
 * several view names share one value and changing a getter changes all of its aliases. Selection
 * and ordering are routed through selectQuestion, onRowChanged, sortBy and refreshState.
 */
package lorvemex;

import app.style.ColorPair;
import app.style.StyleState;
import app.model3.CellRef;
import app.model3.PositionException;
import app.model4.ItemIndex;
import app.resolver.Scorer;
import app.status.ReadyCheck;
import app.style.EdgeInsets;
import app.style.Point2;
import app.choice.ChoiceList;
import formdata.MapDataSource;
import options.OptionItem;

public interface Registry extends MapDataSource, ReadyCheck {

  Point2 getQuestionPosition(int id);

  /**
   * Also serves computeColumnWidths below, which passes its container size and spacing in the aid
   * and nid slots.
   */
  int[] rankAnswers(int aid, int nid, Scorer agent);

  byte getQuestionType(int id);

  /**
   * Throws on a bad position; getCellMargins keeps that behaviour, but getMargins turns the
   * exception into zero insets.
   */
  EdgeInsets getAnswerMargin(int aid, int nid) throws PositionException;

  ChoiceList[] getAnswerChoices(int aid, int nid) throws PositionException;

  byte getAnswerType(int aid, int nid) throws PositionException;

  void selectQuestion(int id);

  int[] getAnswerIndices(int aid, int nid) throws PositionException;

  String getAnswerText(int aid, int nid) throws PositionException;


  int getAnswerLength(int aid, int nid) throws PositionException;

  /** The user sorted by this column: the screen state's sort hook. */
  void sortBy(int column);

  /**
   * Performs no reset of its own: it calls sortBy with the question id, so it triggers whatever
   * the sort hook does.
   */
  default void resetQuestion(int id) { sortBy(id); }

  short getQuestionNumber(int id);

  byte getAnswerMode(int aid, int nid) throws PositionException;

  Object getContext();

  String getAnswerLabel(int aid, int nid) throws PositionException;

  Point2 getQuestionOffset(int id);

  byte getAnswerStyle(int aid, int nid) throws PositionException;

  boolean isAnswerVisible(int aid, int nid) throws PositionException;

  boolean isQuestionVisible(int id);

  /**
   * Also answers isTitleBarVisible.
   */
  boolean isDirty();

  boolean isQuestionAnswered(int id);

  String getAnswerDescription(int aid, int nid) throws PositionException;

  boolean isAnswerSelected(int aid, int nid) throws PositionException;

  boolean isAnswerMarked(int aid, int nid) throws PositionException;

  byte getQuestionMode(int id);

  Point2 getAnswerPosition(int aid, int nid) throws PositionException;

  float getAnswerMinimum(int aid, int nid) throws PositionException;

  Point2 getAnswerOffset(int aid, int nid) throws PositionException;

  /**
   * One flag behind three defaults: isSearchRowEnabled, isSearchEnabled and isHideEmpty always
   * report this same value unless they are overridden.
   */
  boolean isComplete();

  byte getAnswerAlignment(int aid, int nid) throws PositionException;

  Point2 getAnswerSize(int aid, int nid) throws PositionException;

  float getAnswerMaximum(int aid, int nid) throws PositionException;

  String getAnswerHint(int aid, int nid) throws PositionException;

  /**
   * Also answers isDetailMode.
   */
  boolean isModified();

  String getQuestionTitle(int id);

  byte getQuestionStyle(int id);

  int getQuestionValue(int id);

  boolean isAnswerEditable(int aid, int nid) throws PositionException;

  String getAnswerValue(int aid, int nid, String node) throws PositionException;

  ChoiceList[] getQuestionOptions(int id);

  int getAnswerIndex(int aid, int nid) throws PositionException;

  boolean isAnswerEnabled(int aid, int nid) throws PositionException;

  byte getAnswerLevel(int aid, int nid) throws PositionException;

  /**
   * Returned unchanged by both getPaths and getPermissionRequests.
   */
  String[] getNames();

  /**
   * Also answers hasSettings and isSettingsEnabled.
   */
  boolean isStarted();

  EdgeInsets getAnswerPadding(int aid, int nid) throws PositionException;

  Point2 getAnswerIconPosition(int aid, int nid) throws PositionException;

  boolean isQuestionEnabled(int id);

  boolean isQuestionMandatory(int id);

  String getQuestionText(int id);

  byte getQuestionLevel(int id);

  OptionItem getAnswerOptions(int aid, int nid) throws PositionException;

  /**
   * Also answers isReversed.
   */
  boolean isFinished();

  byte getQuestionAlignment(int id);

  byte getQuestionFormat(int id);

  byte getAnswerFormat(int aid, int nid) throws PositionException;

  /**
   * Also answers isSwitchViewAllowed and isViewSwitchEnabled.
   */
  boolean isAvailable();

  /**
   * One point serves as the filter, navigation and toast styles.
   */
  Point2 getOrigin();

  /**
   * Also returned as the focused cell and the scroll cell.
   */
  CellRef getCurrentCell();

  byte getAnswerState(int aid, int nid) throws PositionException;

  int getAnswerColor(int aid, int nid) throws PositionException;

  String getQuestionHint(int id);

  String getQuestionDescription(int id);

  byte getQuestionState(int id);

  /**
   * Used as both the column count and the label count.
   */
  int getQuestionCount();

  Object getAnswerData(int aid, int nid) throws PositionException;

  byte getAnswerKind(int aid, int nid) throws PositionException;

  byte getMode();

  byte getAnswerCategory(int aid, int nid) throws PositionException;

  boolean isAnswerRequired(int aid, int nid) throws PositionException;

  String getAnswerTitle(int aid, int nid) throws PositionException;

  boolean isQuestionSelected(int id);

  boolean isEmpty();

  /**
   * Also answers getSelectedRow.
   */
  int getCurrentIndex();

  /**
   * Also returned as the focus cell and the initial focus cell.
   */
  CellRef getStartCell();

  short getAnswerNumber(int aid, int nid) throws PositionException;

  boolean isQuestionEditable(int id);

  int getQuestionIndex(int id);

  boolean isAnswerChecked(int aid, int nid) throws PositionException;

  /**
   * Also returned as both the sort state and the row order.
   */
  ItemIndex getItemIndex();

  byte getQuestionKind(int id);

  byte getAnswerPriority(int aid, int nid) throws PositionException;

  boolean isQuestionLocked(int id);

  byte getAnswerOrientation(int aid, int nid) throws PositionException;

  Point2 getQuestionSize(int id);

  boolean isLocked();

  /**
   * Also answers isGrouped and isPreload.
   */
  boolean isInitialized();

  byte getAnswerVariant(int aid, int nid) throws PositionException;

  byte getAnswerStatus(int aid, int nid) throws PositionException;

  /**
   * Used as both the row count and the item count, while the row accessors below pass each row
   * index straight on as a question id.
   */
  int getPageCount();

  /**
   * Backs isSortable and isColumnSortable, which both ignore their index, so either every column
   * is sortable or none is.
   */
  boolean isPaged();

  String getAnswerCaption(int aid, int nid) throws PositionException;

  boolean isAnswerLocked(int aid, int nid) throws PositionException;

  float getAnswerStep(int aid, int nid) throws PositionException;

  byte getQuestionCategory(int id);

  byte getAnswerScope(int aid, int nid) throws PositionException;

  // The names that the table views, the table list and the sort and search indexes read, each
  // answered by the accessor above that holds the same value. Rows are the question ids above,
  // columns the answer positions.

  default int getRowCount() { return getPageCount(); }

  default int getItemCount() { return getPageCount(); }

  default int getColumnCount() { return getQuestionCount(); }

  default int getLabelCount() { return getQuestionCount(); }

  default int getSelectedRow() { return getCurrentIndex(); }

  /**
   * Narrows getScreenType() to a byte, so values above 127 wrap: a screen type of 200 comes back
   * as -56.
   */
  default byte getDisplayMode() { return (byte) getScreenType(); }

  /**
   * Returns the context object itself, so locking on it and reading getContext involve the same
   * object.
   */
  default Object getLock() { return getContext(); }

  /** The colour that marks the selected row. */
  default int getRowStyle() { return getStyle().getStartX(); }

  /** The two colours that alternate between rows. */
  default ColorPair getPalette() { return getStyle().getPrimaryColor(); }

  /** Rebuilds the row order before rows are counted or bound. */
  default void refreshIndex() { refreshState(true); }

  /**
   * refreshIndex always passes true, so the false case is reached only through a direct call.
   */
  void refreshState(boolean keepSelection);

  default String[] getPaths() { return getNames(); }

  default String[] getPermissionRequests() { return getNames(); }

  default Point2 getFilterStyle() { return getOrigin(); }

  default Point2 getNavigationStyle() { return getOrigin(); }

  default Point2 getToastStyle() { return getOrigin(); }

  default CellRef getFocusedCell() { return getCurrentCell(); }

  default CellRef getScrollCell() { return getCurrentCell(); }

  default CellRef getFocusCell() { return getStartCell(); }

  default CellRef getInitialFocusCell() { return getStartCell(); }

  default ItemIndex getSortState() { return getItemIndex(); }

  default ItemIndex getRowOrder() { return getItemIndex(); }

  /**
   * getStyle is the source both here and for getLayoutStyle, getRowStyle() and getPalette.
   */
  default StyleState getStyleState() { return getStyle(); }

  default StyleState getLayoutStyle() { return getStyle(); }

  default boolean isDetailMode() { return isModified(); }

  default boolean isSwitchViewAllowed() { return isAvailable(); }

  default boolean isViewSwitchEnabled() { return isAvailable(); }

  default boolean hasSettings() { return isStarted(); }

  default boolean isSettingsEnabled() { return isStarted(); }

  default boolean isSearchRowEnabled() { return isComplete(); }

  default boolean isSearchEnabled() { return isComplete(); }

  default boolean isHideEmpty() { return isComplete(); }

  default boolean isTitleBarVisible() { return isDirty(); }

  default boolean isReversed() { return isFinished(); }

  default boolean isGrouped() { return isInitialized(); }

  default boolean isPreload() { return isInitialized(); }

  // No table setting carries these: the header rows show, scroll with the
  // rows, and are laid out at full size.
  default boolean isHeaderRowEnabled() { return true; }

  default boolean isHeaderVisible() { return true; }

  /**
   * Constant like its neighbours: an implementor has to override it to get a fixed header or
   * compact layout.
   */
  default boolean hasFixedHeader() { return false; }

  default boolean isCompact() { return false; }

  // Rows.

  default short getRowAnswerId(int index) { return getQuestionNumber(index); }

  /**
   * The row index goes to getQuestionNumber unchanged, as it does for getRowAnswerId; any
   * reordering has to happen inside the implementation.
   */
  default short getRowCode(int index) { return getQuestionNumber(index); }

  /**
   * getRowAnswerKey and getRowKey both return the question hint.
   */
  default String getRowAnswerKey(int index) { return getQuestionHint(index); }

  default String getRowKey(int index) { return getQuestionHint(index); }

  /**
   * Caption, group key and label for a row all return getQuestionDescription.
   */
  default String getRowCaption(int index) { return getQuestionDescription(index); }

  default String getGroupKey(int index) { return getQuestionDescription(index); }

  default String getLabel(int index) { return getQuestionDescription(index); }

  /**
   * The row event type comes from getQuestionState, while hasRowEvent comes from
   * isQuestionAnswered, so the two need not agree.
   */
  default byte getRowEventType(int index) { return getQuestionState(index); }

  default boolean hasRowEvent(int index) { return isQuestionAnswered(index); }

  /**
   * Unlike the no-argument getRowStyle, which takes the start x of getStyle(), this overload
   * returns the question's size.
   */
  default Point2 getRowStyle(int index) { return getQuestionSize(index); }

  default byte getColumnAlign(int index) { return getQuestionAlignment(index); }

  default int getColumnFormat(int index) { return getQuestionValue(index); }

  /**
   * Column order presence comes from isQuestionEnabled, and its value from getQuestionIndex.
   */
  default boolean hasColumnOrder(int index) { return isQuestionEnabled(index); }

  default int getColumnOrderValue(int index) { return getQuestionIndex(index); }

  /**
   * Both deselectRow and clearRowSelection land here with the same index, so an implementation
   * cannot tell them apart.
   */
  void onRowChanged(int index);

  default void deselectRow(int index) { onRowChanged(index); }

  default void clearRowSelection(int index) { onRowChanged(index); }

  /**
   * Both setSelectedRow and markRowSelected call selectQuestion.
   */
  default void setSelectedRow(int index) { selectQuestion(index); }

  default void markRowSelected(int index) { selectQuestion(index); }

  // Columns.

  default int[] computeColumnWidths(int containerSize, int spacing, Scorer scorer) {
    // Arguments are passed by position: computeColumnWidths(800, 8, s) becomes rankAnswers(800, 8,
    // s), so the container size arrives as aid and the spacing as nid.
    return rankAnswers(containerSize, spacing, scorer);
  }

  default String getColumnTitle(int index) { return getQuestionTitle(index); }

  // No column of the table model holds a hint apart from its title (getColumnTitle).
  default String getFilterHint(int index) { return null; }

  /**
   * Filter format and filter default both return getQuestionText.
   */
  default String getFilterFormat(int index) { return getQuestionText(index); }

  default String getFilterDefault(int index) { return getQuestionText(index); }

  default byte getColumnType(int index) { return getQuestionType(index); }

  /**
   * getQuestionStyle answers header alignment, column data type and column id; the int id is that
   * byte widened, so it stays in the range -128 to 127.
   */
  default byte getHeaderAlignment(int index) { return getQuestionStyle(index); }

  default byte getColumnDataType(int index) { return getQuestionStyle(index); }

  /**
   * Filter type comes from getQuestionMode.
   */
  default byte getFilterType(int index) { return getQuestionMode(index); }

  default int getColumnId(int index) { return getQuestionStyle(index); }

  default Point2 getHeaderStyle(int index) { return getQuestionPosition(index); }

  /**
   * hasFilter and isColumnEditable both come from isQuestionEditable.
   */
  default boolean hasFilter(int index) { return isQuestionEditable(index); }

  default boolean isColumnEditable(int index) { return isQuestionEditable(index); }

  default boolean hasFilterFocus(int index) { return isQuestionSelected(index); }

  default boolean isSortable(int index) { return isPaged(); }

  default boolean isColumnSortable(int index) { return isPaged(); }

  /**
   * Inverts the lock flag: a locked question sorts descending and an unlocked one ascending.
   */
  default boolean isSortAscending(int index) { return !isQuestionLocked(index); }

  int getSortColumnId();

  /**
   * Converted with toOptions, so getQuestionOptions must not return null.
   */
  default OptionItem[] getColumnOptions(int index) { return toOptions(getQuestionOptions(index)); }

  // Cells.

  default byte getConstraint(int row, int col) throws PositionException { return getAnswerType(row, col); }

  /**
   * getConstraint and getCellType both return getAnswerType.
   */
  default byte getCellType(int row, int col) throws PositionException { return getAnswerType(row, col); }

  /**
   * Label alignment comes from getAnswerMode.
   */
  default byte getLabelAlignment(int row, int col) throws PositionException { return getAnswerMode(row, col); }

  /**
   * Input type and label mode both come from getAnswerStyle.
   */
  default byte getInputType(int row, int col) throws PositionException { return getAnswerStyle(row, col); }

  default byte getLabelMode(int row, int col) throws PositionException { return getAnswerStyle(row, col); }

  /**
   * Label position and toggle index both come from getAnswerAlignment.
   */
  default byte getLabelPosition(int row, int col) throws PositionException { return getAnswerAlignment(row, col); }

  default byte getToggleIndex(int row, int col) throws PositionException { return getAnswerAlignment(row, col); }

  /**
   * This two-argument overload reads getAnswerOrientation, as getStrictMode does, not the screen
   * type used by getDisplayMode().
   */
  default byte getDisplayMode(int row, int col) throws PositionException { return getAnswerOrientation(row, col); }

  default byte getStrictMode(int row, int col) throws PositionException { return getAnswerOrientation(row, col); }

  /**
   * Vertical alignment comes from getAnswerVariant.
   */
  default byte getVerticalAlignment(int row, int col) throws PositionException { return getAnswerVariant(row, col); }

  /**
   * The cell colour code comes from getAnswerLevel.
   */
  default byte getCellColorCode(int row, int col) throws PositionException { return getAnswerLevel(row, col); }

  /**
   * isCellEditable, isEditable and isOptional all return isAnswerEditable, so a cell is optional
   * exactly when it is editable.
   */
  default boolean isCellEditable(int row, int col) throws PositionException { return isAnswerEditable(row, col); }

  default boolean isEditable(int row, int col) throws PositionException { return isAnswerEditable(row, col); }

  default boolean isOptional(int row, int col) throws PositionException { return isAnswerEditable(row, col); }

  default boolean isCellVisible(int row, int col) throws PositionException { return isAnswerVisible(row, col); }

  /**
   * Highlighting follows isAnswerMarked.
   */
  default boolean isHighlighted(int row, int col) throws PositionException { return isAnswerMarked(row, col); }

  /**
   * Multiline follows isAnswerSelected.
   */
  default boolean isMultiline(int row, int col) throws PositionException { return isAnswerSelected(row, col); }

  /**
   * Focusability follows isAnswerEnabled.
   */
  default boolean isCellFocusable(int row, int col) throws PositionException { return isAnswerEnabled(row, col); }

  /**
   * The cell value comes from getAnswerDescription, not from getAnswerValue.
   */
  default String getCellValue(int row, int col) throws PositionException { return getAnswerDescription(row, col); }

  default String getCellLabel(int row, int col) throws PositionException { return getAnswerLabel(row, col); }

  /**
   * Cell state, info text and value info all return getAnswerCaption.
   */
  default String getCellState(int row, int col) throws PositionException { return getAnswerCaption(row, col); }

  /**
   * getCellHint and getCellLabels both return getAnswerHint.
   */
  default String getCellHint(int row, int col) throws PositionException { return getAnswerHint(row, col); }

  default String getCellLabels(int row, int col) throws PositionException { return getAnswerHint(row, col); }

  default String getInfoText(int row, int col) throws PositionException { return getAnswerCaption(row, col); }

  default String getValueInfo(int row, int col) throws PositionException { return getAnswerCaption(row, col); }

  /**
   * Answer key and item key both return getAnswerTitle.
   */
  default String getAnswerKey(int row, int col) throws PositionException { return getAnswerTitle(row, col); }

  default String getItemKey(int row, int col) throws PositionException { return getAnswerTitle(row, col); }

  /**
   * Answer id and item code both return getAnswerNumber.
   */
  default short getAnswerId(int row, int col) throws PositionException { return getAnswerNumber(row, col); }

  default short getItemCode(int row, int col) throws PositionException { return getAnswerNumber(row, col); }

  /**
   * The text is forwarded as the node argument, the same call that getOptionKey makes.
   */
  default String formatValue(int row, int col, String text) throws PositionException {
    return getAnswerValue(row, col, text);
  }

  default String getOptionKey(int row, int col, String text) throws PositionException {
    return getAnswerValue(row, col, text);
  }

  /**
   * Info text style comes from getAnswerPosition, and value info style from getAnswerOffset.
   */
  default Point2 getInfoTextStyle(int row, int col) throws PositionException { return getAnswerPosition(row, col); }

  default Point2 getValueInfoStyle(int row, int col) throws PositionException { return getAnswerOffset(row, col); }

  /**
   * getValueHint and getMaxLength both return getAnswerColor.
   */
  default int getValueHint(int row, int col) throws PositionException { return getAnswerColor(row, col); }

  default int getMaxLength(int row, int col) throws PositionException { return getAnswerColor(row, col); }

  /**
   * Float to int casts truncate toward zero: a minimum of 2.9 gives 2, and -2.9 gives -2.
   */
  default int getMinValue(int row, int col) throws PositionException { return (int) getAnswerMinimum(row, col); }

  default int getMaxValue(int row, int col) throws PositionException { return (int) getAnswerMaximum(row, col); }

  default EdgeInsets getCellMargins(int row, int col) throws PositionException { return getAnswerMargin(row, col); }

  /**
   * Layout keeps going on a bad position, because the exception never leaves this method.
   */
  default EdgeInsets getMargins(int row, int col) {
    try {
      return getAnswerMargin(row, col);
    } catch (PositionException e) {
      // Every PositionException from getAnswerMargin yields EdgeInsets.ZERO; getCellMargins is the
      // variant that lets the exception through.
      return EdgeInsets.ZERO;
    }
  }

  /**
   * getPaddings and getCellPadding both forward to getAnswerPadding and keep its exception.
   */
  default EdgeInsets getPaddings(int row, int col) throws PositionException { return getAnswerPadding(row, col); }

  default EdgeInsets getCellPadding(int row, int col) throws PositionException { return getAnswerPadding(row, col); }

  /**
   * getOptions and getCellOptions convert the same getAnswerChoices result.
   */
  default OptionItem[] getOptions(int row, int col) throws PositionException {
    return toOptions(getAnswerChoices(row, col));
  }

  default OptionItem[] getCellOptions(int row, int col) throws PositionException {
    return toOptions(getAnswerChoices(row, col));
  }

  /** The choices of a cell or column as the option items that the views validate against. */
  static OptionItem[] toOptions(ChoiceList[] choices) {
    // Requires a non-null array with non-null elements; the result has the same length and order
    // as the choices, and an empty array gives an empty result.
    final OptionItem[] options = new OptionItem[choices.length];
    for (int i = 0; i < choices.length; i++) {
      // Each choice's value is passed as both the first and the third argument, and the last
      // argument is always false.
      options[i] = new OptionItem(choices[i].value, choices[i].caption, choices[i].value, choices[i].selected,
          choices[i].enabled, false);
    }
    return options;
  }
}
