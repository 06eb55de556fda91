package lorvemex;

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

/**
 * Questionnaire state with accessors by question id and by answer position.
 */
public interface Registry extends MapDataSource, ReadyCheck {

  Point2 getQuestionPosition(int id);

  /**
   * Ranks answers with the given Scorer and returns an array of ints.
   */
  int[] rankAnswers(int aid, int nid, Scorer agent);

  byte getQuestionType(int id);

  /**
   * Answer accessors take aid and nid together as a position. Every one declares PositionException
   * for a position that cannot be resolved.
   */
  EdgeInsets getAnswerMargin(int aid, int nid) throws PositionException;

  ChoiceList getAnswerChoices(int aid, int nid) throws PositionException;

  byte getAnswerType(int aid, int nid) throws PositionException;

  /**
   * Question methods take only an id and declare no exceptions.
   */
  void selectQuestion(int id);

  int[] getAnswerIndices(int aid, int nid) throws PositionException;

  String getAnswerText(int aid, int nid) throws PositionException;

  /**
   * The state flags isDirty, isModified, isComplete, isFinished and isStarted are separate
   * methods.
   */
  byte getState();

  int getAnswerLength(int aid, int nid) throws PositionException;

  void resetQuestion(int id);

  short getQuestionNumber(int id);

  byte getAnswerMode(int aid, int nid) throws PositionException;

  Object getContext();

  String getAnswerLabel(int aid, int nid) throws PositionException;

  Point2 getQuestionOffset(int id);

  byte getAnswerStyle(int aid, int nid) throws PositionException;

  boolean isAnswerVisible(int aid, int nid) throws PositionException;

  boolean isQuestionVisible(int id);

  boolean isDirty();

  boolean isQuestionAnswered(int id);

  String getAnswerDescription(int aid, int nid) throws PositionException;

  boolean isAnswerSelected(int aid, int nid) throws PositionException;

  byte getQuestionMode(int id);

  Point2 getAnswerPosition(int aid, int nid) throws PositionException;

  float getAnswerMinimum(int aid, int nid) throws PositionException;

  Point2 getAnswerOffset(int aid, int nid) throws PositionException;

  boolean isComplete();

  byte getAnswerAlignment(int aid, int nid) throws PositionException;

  Point2 getAnswerSize(int aid, int nid) throws PositionException;

  float getAnswerMaximum(int aid, int nid) throws PositionException;

  String getAnswerHint(int aid, int nid) throws PositionException;

  boolean isModified();

  String getQuestionTitle(int id);

  byte getQuestionStyle(int id);

  int getQuestionValue(int id);

  boolean isAnswerEditable(int aid, int nid) throws PositionException;

  /**
   * The answer value also depends on a node string.
   */
  String getAnswerValue(int aid, int nid, String node) throws PositionException;

  OptionItem[] getQuestionOptions(int id);

  int getAnswerIndex(int aid, int nid) throws PositionException;

  boolean isAnswerEnabled(int aid, int nid) throws PositionException;

  byte getAnswerLevel(int aid, int nid) throws PositionException;

  String[] getNames();

  boolean isStarted();

  EdgeInsets getAnswerPadding(int aid, int nid) throws PositionException;

  Point2 getAnswerIconPosition(int aid, int nid) throws PositionException;

  boolean isQuestionEnabled(int id);

  boolean isQuestionMandatory(int id);

  String getQuestionText(int id);

  byte getQuestionLevel(int id);

  OptionItem[] getAnswerOptions(int aid, int nid) throws PositionException;

  boolean isFinished();

  byte getQuestionAlignment(int id);

  byte getQuestionFormat(int id);

  byte getAnswerFormat(int aid, int nid) throws PositionException;

  boolean isAvailable();

  Point2 getOrigin();

  /**
   * The current and start cells are CellRef objects.
   */
  CellRef getCurrentCell();

  byte getAnswerState(int aid, int nid) throws PositionException;

  int getAnswerColor(int aid, int nid) throws PositionException;

  String getQuestionHint(int id);

  String getQuestionDescription(int id);

  byte getQuestionState(int id);

  int getQuestionCount();

  Object getAnswerData(int aid, int nid) throws PositionException;

  byte getAnswerKind(int aid, int nid) throws PositionException;

  byte getMode();

  byte getAnswerCategory(int aid, int nid) throws PositionException;

  boolean isAnswerRequired(int aid, int nid) throws PositionException;

  String getAnswerTitle(int aid, int nid) throws PositionException;

  boolean isQuestionSelected(int id);

  boolean isEmpty();

  int getCurrentIndex();

  CellRef getStartCell();

  short getAnswerNumber(int aid, int nid) throws PositionException;

  boolean isQuestionEditable(int id);

  int getQuestionIndex(int id);

  boolean isAnswerChecked(int aid, int nid) throws PositionException;

  /**
   * Returns the ItemIndex that goes with this registry.
   */
  ItemIndex getItemIndex();

  byte getQuestionKind(int id);

  byte getAnswerPriority(int aid, int nid) throws PositionException;

  boolean isQuestionLocked(int id);

  byte getAnswerOrientation(int aid, int nid) throws PositionException;

  Point2 getQuestionSize(int id);

  boolean isLocked();

  boolean isReadOnly();

  byte getAnswerVariant(int aid, int nid) throws PositionException;

  Point2 getQuestionIconPosition(int id);

  byte getAnswerStatus(int aid, int nid) throws PositionException;

  int getPageCount();

  int getPageIndex();

  boolean isPaged();

  String getAnswerCaption(int aid, int nid) throws PositionException;

  boolean isAnswerLocked(int aid, int nid) throws PositionException;

  float getAnswerStep(int aid, int nid) throws PositionException;

  byte getQuestionCategory(int id);

  byte getAnswerScope(int aid, int nid) throws PositionException;

  // Read by the question views of app.screen2 and app.app.screen2.

  void clearRowSelection(int index);

  int[] computeColumnWidths(int containerSize, int spacing, Scorer scorer);

  void deselectRow(int index);

  String formatValue(int row, int col, String text);

  short getAnswerId(int row, int col);

  String getAnswerKey(int row, int col);

  String getCellHint(int row, int col);

  String getCellLabel(int row, int col);

  String[] getCellLabels(int row, int col);

  EdgeInsets getCellMargins(int row, int col);

  OptionItem[] getCellOptions(int row, int col);

  byte getCellState(int row, int col);

  String getCellValue(int row, int col) throws PositionException;

  int getColumnCount();

  byte getColumnDataType(int index);

  OptionItem[] getColumnOptions(int index);

  String getColumnTitle(int index);

  byte getColumnType(int index);

  byte getConstraint(int row, int col);

  byte getDisplayMode(int row, int col);

  byte getDisplayMode();

  String getFilterDefault(int index);

  String getFilterFormat(int index);

  String getFilterHint(int index);

  Point2 getFilterStyle();

  byte getFilterType(int index);

  CellRef getFocusCell();

  CellRef getFocusedCell();

  byte getHeaderAlignment(int index);

  Point2 getHeaderStyle(int index);

  String getInfoText(int row, int col);

  Point2 getInfoTextStyle(int row, int col);

  CellRef getInitialFocusCell();

  byte getInputType(int row, int col);

  short getItemCode(int row, int col);

  String getItemKey(int row, int col);

  byte getLabelAlignment(int row, int col);

  byte getLabelMode(int row, int col);

  byte getLabelPosition(int row, int col);

  StyleState getLayoutStyle();

  int getMaxLength(int row, int col);

  int getMaxValue(int row, int col);

  int getMinValue(int row, int col);

  Point2 getNavigationStyle();

  String getOptionKey(int row, int col, String text);

  OptionItem[] getOptions(int row, int col);

  EdgeInsets getPaddings(int row, int col);

  String[] getPaths();

  String[] getPermissionRequests();

  short getRowAnswerId(int index);

  String getRowAnswerKey(int index);

  short getRowCode(int index);

  int getRowCount();

  byte getRowEventType(int index);

  String getRowKey(int index);

  ItemIndex getRowOrder();

  CellRef getScrollCell();

  int getSelectedRow();

  byte getStrictMode(int row, int col);

  StyleState getStyleState();

  Point2 getToastStyle();

  byte getToggleIndex(int row, int col);

  int getValueHint(int row, int col);

  String getValueInfo(int row, int col);

  Point2 getValueInfoStyle(int row, int col);

  byte getVerticalAlignment(int row, int col);

  boolean hasFilter(int index);

  boolean hasFilterFocus(int index);

  boolean hasFixedHeader();

  boolean hasRowEvent(int index);

  boolean hasSettings();

  boolean isCellFocusable(int row, int col);

  boolean isColumnEditable(int index);

  boolean isColumnSortable(int index);

  boolean isCompact();

  boolean isDetailMode();

  boolean isEditable(int row, int col);

  boolean isHeaderRowEnabled();

  boolean isHeaderVisible();

  boolean isHighlighted(int row, int col);

  boolean isMultiline(int row, int col);

  boolean isOptional(int row, int col);

  boolean isSearchEnabled();

  boolean isSearchRowEnabled();

  boolean isSettingsEnabled();

  boolean isSortable(int index);

  boolean isSwitchViewAllowed();

  boolean isTitleBarVisible();

  boolean isViewSwitchEnabled();

  void markRowSelected(int index);

  void refreshIndex();

  void setSelectedRow(int index);

  // Read by app.model4.ItemIndex, app.model4.TableSortIndex and the table views.
  EdgeInsets getCellStyle(int row, int col);

  Point2 getCellPadding(int row, int col) throws PositionException;

  byte getColumnAlign(int col);

  int getColumnFormat(int column);

  boolean hasColumnOrder(int row);

  int getColumnOrderValue(int row);

  Object getLock();

  Point2 getRowStyle(int row);

  ItemIndex getSortState();

  boolean isCellEditable(int row, int col) throws PositionException;

  boolean isCellVisible(int row, int col) throws PositionException;

  void onRowChanged(int row);

  // Read by app.table3.TableAdapter.
  byte getCellColorCode(int row, int col) throws PositionException;
}
