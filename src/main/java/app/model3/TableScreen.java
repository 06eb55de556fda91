/*
 * Arranges a question's prepared answers into a grid whose rows are grouped by client key and
 * whose cell slots come from the column definitions in tableModel, and serves that grid through
 * row/column accessors. partitionEntries rebuilds the rows, the per-row arrays and the per-column
 * measurement data under lock, and rankAnswers turns that measurement data into column widths.
 * Most (row, col) accessors resolve a cell to an answer position with getRowIndex and then
 * delegate to index-based methods of AnswerManager. While eventState is notifying, edits are
 * recorded in the TableState held in changes, and buildPlan converts them into row and cell
 * positions. Sorting and filtering act on sortModel, which refreshState creates; a sort requested
 * before that waits in pendingSortColumn. onEnter has to run first, because it creates tableModel
 * and the hashtables every other method uses.
 */
package app.model3;

import app.model4.TypedIndex;
import app.model4.ValueComparer;
import app.model4.ItemIndex;
import app.model4.TableSortIndex;

import app.access.DataAccessManager;

import app.dispatch.AppConfig;

import app.masterdata.Answer;
import app.masterdata.AnswerItem;
import app.masterdata.Question;

import app.manager.ServiceManager;

import app.style.EdgeInsets;
import app.style.Point2;

import app.survey.ui.AnswerManager;

import app.resolver.Scorer;

import app.search.SearchHelper;


import app.screens.ScreenTypes;

import logging.ExceptionLogger;

import app.util2.ValueUtils;
import app.util3.StringUtils2;

import app.error.AppException;

import app.model.key.ItemPosition;
import app.model.key.SelectionState;
import app.questionstate.QuestionChanges;
import screen.ScreenSearchHelper;

import app.menu.SynevelQuestionState;

import config.AnswerTypes;

import lorvemex.Registry;

import app.data.ChangeEvent;
import app.choice.ChoiceList;
import options.OptionItem;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import navigation.CycleState;
import navigation.EntryTable;
import navigation.NavigationAnswer;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

import app.table.TableState;

import app.imagecodec.ColorUtils;

public class TableScreen extends AnswerManager
        implements Registry
{
  /**
   * Indexed by the row numbers partitionEntries assigns; getAnswerAt, getQuestionDescription,
   * isQuestionEnabled and getQuestionIndex read it by row.
   */
  public String[] rowKeys; // client key of each row
  /**
   * Stays null for rows without a selectable answer; getQuestionHint also returns null for
   * out-of-range rows.
   */
  public String[] clientKeys; // client key of the row answer of each row

  /**
   * Action code of the question answer behind each row's selectable answer, 0 when the row has
   * none; getQuestionState reads it.
   */
  public byte[] rowTypes;
  /**
   * -1 marks a row without a selectable answer; selectQuestion and isQuestionAnswered test for it.
   */
  public short[] answerIds; // answer id of the row answer of each row

  /**
   * Maps a client key to the row's ItemList. partitionEntries refills it, and removeRow deletes
   * the entry of a removed row.
   */
  public Hashtable rowsByKey;
  /**
   * Keys removed by removeRow since the last partitionEntries; removing the same key a second time
   * within that span throws.
   */
  public Hashtable removedKeys;
  /**
   * Maps an answer key built by PreparedReply.buildKey to the Token of that answer's cell. It is
   * used to find the selected or focused cell and to mirror value changes in applyReply.
   */
  public Hashtable cellsByKey;
  /**
   * Rows in row-number order; rebuilt inside the lock in partitionEntries.
   */
  public final Vector rows = new Vector();

  /**
   * Answers added through addRowAnswer, by client key; a later answer with the same key replaces
   * the earlier one.
   */
  public Hashtable answersByClientKey;
  public Vector groupNames; // Group names
  /**
   * Maps the key of a row's selectable answer to its row number, so focusedKey and pendingFocusKey
   * can be turned back into a row.
   */
  public Hashtable rowIndexByKey; // Answer to row map
  /**
   * Maps a row client key to the key of its selectable answer, so removeRow can drop that answer
   * too.
   */
  public Hashtable keyMap; // client key / row answer key map

  /**
   * -1 means no row is selected.
   */
  public int selectedRow = -1;

  /**
   * Maps a row client key to the Integer set by setTableRowBackgroundColor; isQuestionEnabled and
   * getQuestionIndex read it.
   */
  public Hashtable columnOrders;

  /**
   * Longest measured cell text per cell slot; rankAnswers sizes autosized columns from it.
   */
  public String[] longestColumnStrings;
  /**
   * Largest alignment value that any answer of the slot set, or -1 when the slot had no answers;
   * rankAnswers uses the column default when both values are -1.
   */
  public byte[] columnAlignX, columnAlignY;
  /**
   * Longest plain answer text per slot; rankAnswers measures it against the value text.
   */
  public String[] columnFooterStrings;
  /**
   * Largest padding per slot, with -1 meaning none was set; when both are -1, rankAnswers falls
   * back to the settings padding.
   */
  public byte[] columnPadX, columnPadY;

  // track if maximum row number threshold warning has already been shown
  public boolean rowLimitWarned = false;

  public boolean hasSortColumn; // True if table has sort indicator
  public boolean defaultDescending; // True if sort indicator should be sorted by descending order
  /**
   * Set in onEnter from the question type; list mode changes selection, reply and editing
   * behaviour in many methods below.
   */
  public boolean isListMode;

  /**
   * Holds the column definitions. entries are kept sorted, data holds their colPriority values for
   * computeRowOrder, and lastIndex names the focused column or is -1.
   */
  public Table tableModel;

  /**
   * Null until the first refreshState; sortBy and applySearchValues read it without a null check.
   */
  public ItemIndex sortModel;

  /**
   * Last filter accepted by applySearchValues; buildValueMap exports it again.
   */
  public String[] filterValues;
  /**
   * Imported values kept by setAnswersValues outside notification; getNames hands them out once
   * and then clears them.
   */
  public String[] pendingValues;

  /**
   * Flipped by setToggled. While it is true, filtering, sorting, focus moves and row-update
   * recording are skipped.
   */
  public boolean editMode;

  /**
   * Key of the current selection on non-list screens; partitionEntries uses it to find the
   * selected row again after a rebuild.
   */
  public String focusedKey = null;
  /**
   * Key of the answer that was selected when clearSelectionState last ran. partitionEntries turns
   * it into TableState indexes unless a newer selection has cleared it.
   */
  public String pendingFocusKey = null;

  /**
   * Copied from question.mode in onEnter. An answer whose rankKey equals it, or a column whose
   * colIndex equals it, belongs to the row itself rather than to a cell slot.
   */
  public byte tableAnswerType;

  /**
   * Sort requested through setTableSorting before sortModel existed; refreshState applies it when
   * it creates the model. -1 means no sort was requested.
   */
  public byte pendingSortColumn = -1;
  public boolean pendingSortAscending = true;
  /**
   * Guards partitionEntries and is handed out by getContext, so callers can lock on the same
   * object.
   */
  public Object lock = new Object();

  /**
   * Passes everything to AnswerManager; the table structures are created later, in onEnter.
   */
  public TableScreen(final int type, final boolean filterable, final ServiceManager sc, final AppConfig ic, final CycleState qv, final Question q, final DataAccessManager store, final SynevelQuestionState eventState)
  {
    super(type, filterable, sc, ic, qv, q, store, eventState);
  }

  /**
   * Clears the selected row and the answers; list screens keep their current selection object.
   */
  @Override
  public void onInit()
  {
    this.selectedRow = -1;
    clearAnswers(true, false);
    if (!this.isListMode) {
      this.selection = null;
    }
  }

  /**
   * Marks a selectable answer that matches the current selection with reply text "X" and updates
   * it. While notifying, it also records the first cell of a row that is new in this cycle.
   */
  @Override
  public void onAnswerAdded(final PreparedAnswer answer, final boolean preload)
  {
    if (AnswerTypes.isSelectable(answer.type)) {
      final NavigationAnswer nav = this.selection;

      if ((nav != null) && StringUtils2.equal(nav.key, answer.getKey())) {
        answer.replyText = "X";
      }
    }

    updateAnswer(answer);

    if (this.eventState.isNotifying()) {
      final String clientKey = answer.clientKey;

      // The empty branch ignores answers in the row position, selectable answers, rows already
      // inserted in this cycle and rows that already exist. Any other answer puts its client key
      // into insertedRows, mapped to its own key. For example, a cell with client key r7 that
      // arrives when rowsByKey has no r7 records r7, and later cells of r7 find it already
      // recorded.
      if ((answer.rankKey == this.tableAnswerType) || (AnswerTypes.isSelectable(answer.type)) || (((TableState) this.changes).insertedRows.containsKey(clientKey)) || (this.rowsByKey.containsKey(answer.clientKey))) {

      } else {
        final TableState state = (TableState) this.changes;
        final String answerKey = answer.getKey();

        state.insertedRows.put(clientKey, answerKey);
      }
    }
  }

  /**
   * Measures each visible column in display order and stops once the running total reaches
   * containerSize. It then either widens a fill column to the rest of the space or spreads the
   * leftover over the autosized columns. The result is indexed by model column, not by display
   * position, and hidden or cut-off columns stay at 0.
   */
  @Override
  public int[] rankAnswers(final int containerSize,
      final int spacing, final Scorer strWid)
  {
    // order maps a display position to a model column; hidden columns come last in it.
    final int[] order = computeRowOrder();
    final int colCount = getColumnCount();
    final int rowCount = getRowCount();

    final int[] widths = new int[colCount];

    for (int ii = 0; ii < colCount; ii++)
      widths[ii] = 0;

    // total is the width used so far, fillCol is the column that took the remaining space, and
    // sortCols counts the fitted autosized columns that later share the leftover.
    int total = 0;
    int fillCol = -1;
    int sortCols = 0;
    int offset = 0;

    // Compute width of each visible column in output order
    for (int ii = 0; ii < colCount; ii++)
    {
      final int colNo = order[ii]; // switch output order
      final byte kind = getQuestionCategory(colNo);
      final byte valType = getColumnType(colNo);

      // Every value type except 12 counts as a choice column for the empty-value allowance further
      // down.
      final boolean choice = (valType != 12);

      final Point2 style;
      // When both values are -1, no answer of this column set an alignment in partitionEntries, so
      // the column's own value alignment from getQuestionOffset is used.
      if ((this.columnAlignX[colNo] == -1) && (this.columnAlignY[colNo] == -1))
        style = getQuestionOffset(colNo);
      else
        style = new Point2(this.columnAlignY[colNo], this.columnAlignX[colNo]);

      final Point2 choiceStyle;
      // Padding uses the same fallback: with none recorded, the padding defaults from settings
      // apply.
      if ((this.columnPadX[colNo] == -1) && (this.columnPadY[colNo] == -1))
        choiceStyle = new Point2(this.settings.defaultPadY, this.settings.defaultPadX);
      else
        choiceStyle = new Point2(this.columnPadY[colNo], this.columnPadX[colNo]);

      final String caption = getQuestionText(colNo);

      // A colWidth of 0 hides the column; it keeps width 0 and adds nothing to total.
      if (this.tableModel.entries[colNo].colWidth != 0)
      {
        int extra = 0; // extra width for the combo indicator

        if (AnswerTypes.isNumberType(valType)) {
          extra = this.styleSource.getImageSize((short) 228).width * 2;
        }

        // A positive category is measured from its sample text, plus padding and the numeric
        // extra. Negative categories other than -1 and -2 leave the width at 0.
        if ((kind != -1) && (kind != -2)) {
          if (kind > 0) {
            widths[colNo] = spacing * 2
                + (strWid.score(ScreenTypes.sampleText(kind), style) + extra);
          }
        }
        else {
          // longestColumnStrings is sized at the last partitionEntries, while setAnswers can add
          // model entries afterwards.
          if (colNo >= this.longestColumnStrings.length) {
            throw new IllegalArgumentException("Requested index " + colNo + " is out of bounds for array _longestColumnStrings length(" + this.longestColumnStrings.length + ")");
          }

          String value;

          // Compute edit mask size of numeric columns
          if (AnswerTypes.isNumberType(this.tableModel.getType(colNo))) {
            final String mask = StringUtils2.translate(this.answersByKey, this.tableModel.entries[colNo].predefinedValue);

            // Without a usable mask the defaults -1073741824 and 1073741823 apply, so the
            // eleven-character minimum text is the one measured.
            int min = Integer.MIN_VALUE / 2; // /2 prevents overflow
            int max = Integer.MAX_VALUE / 2;

            if (!StringUtils2.isEmpty(mask))
            {
              final String[] array = StringUtils2.split(mask, "\u00a4");

              if (array.length > 2)
              {
                // A field that does not parse keeps its default; if only the maximum fails, the
                // parsed minimum is still used.
                try
                {
                  min = Integer.parseInt(array[1]);
                  max = Integer.parseInt(array[2]);
                }
                catch (final NumberFormatException ex)
                {
                }
              }
            }

            final String minText = String.valueOf(min);
            final String maxText = String.valueOf(max);

            value = minText.length() > maxText.length() ? minText : maxText;
          }
          else {
            value = this.longestColumnStrings[colNo];
          }

          // Without rows the header caption determines the width
          final String text = (rowCount == 0) ? caption : value;
          final String footer = this.columnFooterStrings[colNo];

          // wid1 ends up as the wider of the measured text and the footer, each measured in its
          // own style.
          int wid1 = strWid.score(text, style);
          final int fil1 = strWid.score(footer, choiceStyle);

          if (wid1 <= fil1) {
            wid1 = fil1;
          }

          // borderWid adds the numeric extra and padding on both sides. For example, text 40,
          // footer 35, spacing 3 and no extra give 40 + 6 = 46.
          final int padding = spacing * 2;
          int borderWid = extra + wid1 + padding;

          // A choice column with no value text and no footer still reserves image 425's width plus
          // another padding, so it does not collapse.
          if (choice && StringUtils2.isEmpty(value) && StringUtils2.isEmpty(this.columnFooterStrings[colNo])) {
            borderWid = borderWid + this.styleSource.getImageSize((short) 425).width + padding;
          }

          // Type-specific additions. Types 11 and 12 replace the text-based width entirely with an
          // image width plus padding, and types 20 to 22 add one more spacing.
          switch (valType)
          {
            case 6:
              borderWid += this.styleSource.getImageSize((short) 434).width;
              borderWid += padding;
              break;
            case 14:
              borderWid += padding;
              break;
            case 11:
              borderWid = this.styleSource.getImageSize((short) 69).width + padding;
              break;
            case 12:
              borderWid = this.styleSource.getImageSize((short) 228).width + padding;
              break;
            case 20:
            case 21:
            case 22:
              borderWid += spacing;
              break;
            default:
              break;
          }

          // A -2 column that would reach the container edge takes exactly what is left and becomes
          // fillCol. With containerSize 300, total 220 and borderWid 100, it gets 80.
          if ((kind == -2) && (containerSize <= total + borderWid)) {
            widths[colNo] = containerSize - total;
            fillCol = colNo;
          }
          else {
            widths[colNo] = borderWid;
          }
        }

        // Once a column reaches the container edge the walk stops, so every later column keeps
        // width 0. The column itself is also zeroed unless it is first in display order; a fill
        // column zeroed here gets its width back further down.
        if (containerSize <= widths[colNo] + total)
        {
          if (ii != 0) // in case first col is filling col
          {
            widths[colNo] = 0;
          }

          break;
        }

        // Only autosized columns that fit take part in sharing the leftover space later.
        if ((kind == -1) || (kind == -2))
        {
          sortCols++;
        }

        total += widths[colNo];
      }
    }

    // remaining is the container space not taken by any positive width.
    int remaining = containerSize;

    for (int ii = 0; ii < colCount; ii++)
    {
      final int colNo = order[ii]; // switch output order

      if (widths[colNo] > 0)
      {
        remaining -= widths[colNo];
      }
    }

    // With a fill column, the widths before it in display order are summed and it gets the rest
    // minus its own padding; no leftover is spread. For example, earlier widths 100 and 120 with
    // containerSize 300 and spacing 4 give 300 - 220 - 8 = 72.
    if (fillCol > -1)
    {
      for (int ii = 0; ii < colCount; ii++)
      {
        final int colNo = order[ii]; // switch output order

        if (colNo == fillCol)
        {
          break;
        }

        offset += widths[colNo];
      }

      widths[fillCol] = containerSize - offset - (spacing * 2);
      return widths;
    }

    // Each fitted autosized column gets an equal share of the leftover, less padding. The share
    // can be negative, and then it narrows those columns. For example, remaining 90, three columns
    // and spacing 5 add 30 - 10 = 20 to each.
    if (sortCols > 0) // distribute remaining width among autosized columns
    {
      final int increment = (remaining / sortCols) - (spacing * 2);

      for (int ii = 0; ii < colCount; ii++)
      {
        final int colNo = order[ii]; // switch output order
        final byte kind = getQuestionCategory(colNo);

        if (((kind == -1) || (kind == -2)) && (widths[colNo] > 0))
        {
          widths[colNo] += increment;
        }
      }
    }

    return widths;
  }

  /**
   * The argument is passed to getAnswerAt as a row, so the alignment comes from that row's row
   * answer, or from settings when there is none.
   */
  @Override
  public byte getQuestionAlignment(final int col)
  {
    return ScreenSearchHelper.resolveGravity(getAnswerAt(col), this.settings);
  }

  /**
   * Only list screens react, by selecting the first available entry.
   */
  public void refreshDetail()
  {
    if (this.isListMode) {
      selectFirstAvailable();
    }
  }

  /**
   * Clears selection state and the focused column of the table model.
   */
  @Override
  public void resetSelection()
  {
    super.resetSelection();

    if (this.tableModel != null) {
      this.tableModel.lastIndex = -1;
    }
  }

  /**
   * List screens build a reply only for answers whose attributeType is 32; other screens go
   * through toReplyOrNull.
   */
  @Override
  public PreparedReply createReply(final Answer master)
  {
    if (this.isListMode) {
      return (master.attributeType == 32) ?
              toReply(master) : null;
    }
    else
      return toReplyOrNull(master);
  }

  /**
   * A position past the end of answerTable.answers is resolved with a null answer. A cell without
   * an answer falls back to the margins in settings.
   */
  @Override
  public EdgeInsets getAnswerMargin(final int row, final int col)
  {
    try
    {
      final int rowNo = getRowIndex(row, col);
      final PreparedAnswer[] answers = this.answerTable.answers;

      return ScreenSearchHelper.resolveInsetsFromStyle(
          (rowNo >= answers.length) ? null : answers[rowNo], this.settings);
    }
    catch (final PositionException ex)
    {
      return new EdgeInsets(this.settings.answerMarginTop, this.settings.answerMarginRight,
          this.settings.answerMarginBottom, this.settings.answerMarginLeft);
    }
  }

  /**
   * Setting lastIndex to -1 drops the focused column along with the dirty flag, so buildPlan will
   * not jump to it.
   */
  @Override
  public void clearDirty()
  {
    this.dirty = false;

    if (this.tableModel != null)
      this.tableModel.lastIndex = -1;
  }

  /**
   * Initializes data structures taken from the question during creation.
   */
  @Override
  public void onEnter()
  {
    // Recreates every per-screen map, so data from an earlier entry is dropped.
    this.editMode = false;
    this.tableAnswerType = this.question.mode;

    this.tableModel = new Table(this.tableAnswerType);
    this.answersByClientKey = new Hashtable();
    this.rowsByKey = new Hashtable();
    this.removedKeys = new Hashtable();
    this.cellsByKey = new Hashtable();
    this.groupNames = new Vector();
    this.rowIndexByKey = new Hashtable();
    this.keyMap = new Hashtable();
    this.columnOrders = new Hashtable();

    this.isListMode = ScreenTypes.isListType(this.questionType);

    this.defaultDescending = false;
    this.hasSortColumn = false;

    // Check sort column definition
    if (this.tableAnswerType > -1) {
      // A mode of -1 means the table has no sort column. Otherwise the first sortable answer in
      // that column position sets the default direction and ends the method.
      this.hasSortColumn = true;

      for (final Answer item : this.question.getAnswers()) {
        final boolean sortColumn = item.colIndex == this.tableAnswerType;

        if (item.colSortable && sortColumn) {
          this.defaultDescending = item.colSortDesc;
          return;
        }
      }
    }
  }

  /**
   * Only cells of answer type 19 get options, prefilled with the current hour and minute; all
   * other cells return null.
   */
  @Override
  public OptionItem getAnswerOptions(final int row, final int col)
      throws PositionException
  {
    if (getAnswerTypeOf(getRowIndex(row, col)) != 19) {
      return null;
    }

    final String caption = getAnswerName(getRowIndex(row, col));

    final int hour = ScreenSearchHelper.getCurrentCalendar().get(java.util.Calendar.HOUR_OF_DAY);
    final int minute = ScreenSearchHelper.getCurrentCalendar().get(java.util.Calendar.MINUTE);

    return new OptionItem(caption, true, hour, minute);
  }

  @Override
  public byte getAnswerAlignment(final int row, final int col)
      throws PositionException
  {
    final int index = getRowIndex(row, col);
    final byte align = (byte) ScreenSearchHelper.getIntAttribute(4,
        this.answerTable.itemAt(index), this.answersByKey, 2);

    // Values outside 0, 1 and 2 are treated as 2, which is also the default when the attribute is
    // absent.
    if ((align != 0) && (align != 1) && (align != 2)) {
      return 2;
    }

    return align;
  }

  /**
   * Clears the old selection first, which stores its key in pendingFocusKey. It then records the
   * new row even if that row is negative or has no selectable answer.
   */
  @Override
  public void selectQuestion(final int row)
  {
    clearSelectionState();
    this.selectedRow = row;

    if ((row >= 0) && (this.answerIds[row] != -1))
    {
      String rowKey = null;
      short answerId = -1;

      try {
        answerId = this.answerIds[row];
      }
      catch (final Exception ex) {
        answerId = -1;
      }

      try {
        rowKey = this.clientKeys[row];
      }
      catch (final Exception ex) {
        rowKey = null;
      }

      // The row's selectable answer is found by its id and client key; if it is gone, only
      // selectedRow changes.
      final PreparedAnswer answer = this.answerTable.getByIdAndName(
          answerId, rowKey);

      if (answer != null) {
        answer.setSelected(true);
        this.selection = new NavigationAnswer(answer, false);
      }

      // Recording the row in TableState replaces the pending focus, so partitionEntries will not
      // move the selection back.
      if (this.eventState.isNotifying()) {
        ((TableState) this.changes).selectRow(this.selectedRow);
        this.pendingFocusKey = null;
      }
    }
  }

  /**
   * Drops the recorded changes together with both focus keys, so the next cycle starts empty.
   */
  @Override
  public void flushPending()
  {
    this.changes.reset();
    this.focusedKey = null;
    this.pendingFocusKey = null;
  }

  @Override
  public void refreshState(final boolean keepSelection)
  {
    final TableState state = ((TableState) this.changes);

    // The first call builds the sort model, using a sort requested earlier if there is one. Later
    // calls rebuild it from the previous model and the current values only when TableState reports
    // a refresh or any inserted, deleted or updated row.
    if (this.sortModel == null) {
      if (this.pendingSortColumn != -1)
        this.sortModel = new ItemIndex(this,
            this.pendingSortColumn, this.pendingSortAscending);
      else
        this.sortModel = new ItemIndex(this);
    }
    else if ((state.refresh)
        || (state.keysOf(state.insertedRows).length > 0)
        || (state.keysOf(state.deletedRows).length > 0)
        || (state.keysOf(state.updatedRows).length > 0))
    {
      this.sortModel = new ItemIndex(this.sortModel, this,
          getAnswerMatrix());
    }

    // On list screens, a refresh that does not keep the selection takes a snapshot of it into
    // selectionCopy.
    if (ScreenTypes.isListType(this.questionType) && !keepSelection)
    {
      this.selectionCopy = (this.selection == null) ? null
          : new NavigationAnswer(this.selection.answer, false);
    }

    // The selected row follows the selected answer's cell, because Token.start holds that cell's
    // row number.
    if (this.selectedAnswer != null) {
      final String key = PreparedReply.buildKey(
          this.selectedAnswer.answerId, this.selectedAnswer.clientKey);
      final Token selectedCell = (Token) this.cellsByKey.get(key);

      if (selectedCell != null) {
        this.selectedRow = selectedCell.start;
      }
    }
  }

  @Override
  public int[] getAnswerIndices(final int row, final int col)
      throws PositionException
  {
    return getAnswerIndices(getRowIndex(row, col));
  }

  /**
   * Rebuilds the rows, the row arrays and the column measurements from the given answers. It
   * returns a three-part array whose outer parts are empty and whose middle part holds the kept
   * answers in sorted order.
   */
  @Override
  public PreparedAnswer[][] partitionEntries(final Enumeration answers)
  {
    final PreparedAnswer[][] result;

    // Every structure below is rebuilt inside the lock that getContext exposes.
    synchronized (this.lock) {
      this.rows.clear();
      this.rowsByKey.clear();
      this.removedKeys.clear();
      this.rowIndexByKey.clear();
      this.keyMap.clear();

      // The truncation warning is given at most once per rebuild.
      this.rowLimitWarned = false;

      final Vector owners = new Vector();

      while (answers.hasMoreElements())
      {
        final PreparedAnswer a = (PreparedAnswer) answers.nextElement();
        final byte type = a.type;
        final String msg = AnswerTypes.validate(this.questionType,
            a, this.controllerState);

        // An answer that fails validation is reported but still kept.
        if (msg != null)
        {
          final AppException appEx = new AppException((short) 296,
                  "The answer with answerId=" + (int) a.answerId +
                  ", clientKey=" + a.clientKey + " does not define a valid item. " +
                  msg, null, (byte) 2);
          this.errorHandler.reportException(appEx);
        }

        // Only answers with a client key and a non-group type take part in the table.
        if (!StringUtils2.isEmpty(a.clientKey) && !AnswerTypes.isGroupType(type)) {
          owners.addElement(a);
        }
      }

      final PreparedAnswer[] remaining = PreparedAnswer.fromVector(owners);

      buildImages(remaining);

      // order by client key, then by descending column position
      final ValueComparer comp = new ValueComparer()
      {
        // Orders answers by client key, with null keys first, and within one key by descending
        // rankKey; compare(rank 2, rank 5) returns 3.
        @Override
        public int compare(final Object orig, final Object incoming)
        {
          final PreparedAnswer existing = (PreparedAnswer) orig;
          final PreparedAnswer probe = (PreparedAnswer) incoming;

          final String key1 = existing.clientKey;
          final String key2 = probe.clientKey;

          if ((key1 == null) && (key2 != null)) {
            return -1;
          }
          else if ((key1 != null) && (key2 == null)) {
            return 1;
          }
          else if ((key1 == null) && (key2 == null)) {
            return probe.rankKey - existing.rankKey;
          }
          else if (!key1.equals(key2)) {
            return key1.compareTo(key2);
          }
          else
            return probe.rankKey - existing.rankKey;
        }
      };

      // Sorting places all answers of a row next to each other, which the row numbering below
      // relies on.
      ValueUtils.sortArray(remaining, 0, remaining.length - 1, comp);

      final Hashtable rowKeyMap = new Hashtable();
      final Hashtable types = new Hashtable();

      // typeRemap is indexed by column position and holds -1 for positions that no model column
      // uses.
      final int[] typeRemap = new int[255];

      for (int i = 0; i < 255; i++) {
        typeRemap[i] = -1;
      }

      final Table model = this.tableModel;
      final int itemCount2 = model.entries.length;
      final byte[] positionCodes = new byte[itemCount2];

      for (int ii = 0; ii < itemCount2; ii++) {
        positionCodes[ii] = model.entries[ii].colIndex;
      }

      // Maps each model column's position to its index in entries.
      int index2 = 0;

      for (int j = 0; j < itemCount2; j++)
      {
        final Integer type = new Integer(positionCodes[j]);
        types.put(type, type);
        typeRemap[positionCodes[j]] = index2;

        index2++;
      }

      int index = -1;
      final int size = remaining.length;

      // First pass: registers row answers and gives each new client key the next row number.
      // Because the answers are sorted by key, rows are numbered in key order: keys b, a, b give a
      // row 0 and b row 1. Answers in the row position create no row.
      for (int xx = 0; xx < size; xx++)
      {
        final PreparedAnswer step2 = remaining[xx];
        final String key = step2.clientKey;
        final byte t = step2.type;
        final byte position = step2.rankKey;

        if (!AnswerTypes.isSelectable(t) && position == this.tableAnswerType) {
          addRowAnswer(step2);
        }

        // A key is mapped when its first answer outside the row position is seen. For preloaded
        // screen types, once maxPreloadedRows keys have rows, every further key is dropped from
        // the table and from insertedRows.
        if (!rowKeyMap.containsKey(key) && position != this.tableAnswerType)
        {
          // Truncate table if exceeding preloaded table rows limit
          if (ScreenTypes.isPreloadedType(this.questionType)
              && rowKeyMap.size() == this.settings.maxPreloadedRows)
          {
            if (!this.rowLimitWarned)
            {
              final String warning = "Tables in question type TablePreloadedScreen (36) or TableMenuPreloadedScreen (37) only support up to "
                      + (int) this.settings.maxPreloadedRows + " rows to be displayed.";

              final AppException appEx = new AppException((short) 276,
                      warning, (byte) 2, new Integer(this.dataAccessManager.muid));

              this.errorHandler.reportException(appEx);

              this.rowLimitWarned = true;
            }

            ((TableState) this.changes).insertedRows.remove(key);
          }
          else {
            // If key is not found, it's new - add placeholder
            index++;
            // Each new row starts as an ItemList that holds its key and row number.
            rowKeyMap.put(key, new Integer(index));
            final ItemList newRow = new ItemList(key, index);
            this.rowsByKey.put(key, newRow);
            this.rows.add(newRow);
          }
        }
      }

      final int rowCount2 = rowKeyMap.size();
      final int itemCount = this.tableModel.entries.length;
      // columnRemap compacts the used positions into consecutive slot numbers in ascending
      // position order. Model columns at positions 3, 1 and 7 get slots 1, 0 and 2.
      final int[] columnRemap = new int[255];

      int jj = 0;

      for (int i = 0; i < 255; i++) {
        if (typeRemap[i] != -1) {
          columnRemap[i] = jj;
          jj++;
        }
      }

      // The per-row arrays are sized by the number of rows, and each row gets one empty Token per
      // model column.
      this.answerIds = new short[rowCount2];
      this.clientKeys = new String[rowCount2];
      this.rowTypes = new byte[rowCount2];
      this.rowKeys = new String[rowCount2];

      this.longestColumnStrings = new String[itemCount];
      this.columnAlignX = new byte[itemCount];
      this.columnAlignY = new byte[itemCount];
      this.columnFooterStrings = new String[itemCount];
      this.columnPadX = new byte[itemCount];
      this.columnPadY = new byte[itemCount];

      for (int r = 0; r < rowCount2; r++) {
        this.answerIds[r] = -1;
        this.clientKeys[r] = null;
        this.rowTypes[r] = 0;

        final ItemList row = (ItemList) this.rows.get(r);

        for (int i = 0; i < itemCount; i++) {
          final Token info = new Token();
          row.items.add(info);
        }
      }

      // Empty strings let the first measured text win the length comparisons, and -1 lets any
      // alignment or padding of 0 or more win.
      for (int i = 0; i < itemCount; i++) {
        this.longestColumnStrings[i] = "";
        this.columnAlignX[i] = -1;
        this.columnAlignY[i] = -1;
        this.columnFooterStrings[i] = "";
        this.columnPadX[i] = -1;
        this.columnPadY[i] = -1;
      }

      // Second pass: fills each row's identity from its selectable answer, fills the cell Token of
      // every other answer, and updates the column measurements.
      for (int i = 0; i < size; i++)
      {
        final PreparedAnswer answer = remaining[i];
        final String key = answer.clientKey;
        final byte position = answer.rankKey;
        final boolean tableRow = position == this.tableAnswerType;

        // Answers in the row position get no cell here.
        if (tableRow)
        {
        }
        else if (rowKeyMap.containsKey(key))
        {
          final int rowIndex = ((Integer) rowKeyMap.get(key)).intValue();

          this.rowKeys[rowIndex] = key;
          final ItemList row = getRowAt(rowIndex);

          final boolean isGroup = AnswerTypes.isSelectable(answer.type);

          // A selectable answer identifies its row. It can make the row selected, and it supplies
          // rowIndexByKey, keyMap, answerIds, clientKeys and rowTypes.
          if (isGroup) {
            if (answer.isSelected()) {
              this.selectedRow = rowIndex;
            }

            final String answerKey = answer.getKey();

            this.rowIndexByKey.put(answerKey, new Integer(rowIndex));
            this.keyMap.put(key, answerKey);

            this.answerIds[rowIndex] = answer.answerId;
            this.clientKeys[rowIndex] = key;
            this.rowTypes[rowIndex] = this.question.getAnswer(answer.answerId).action;
          }
          else if ((this.rows.size() > rowIndex) && (columnRemap.length > position)
                  && (row.size() > columnRemap[position]))
          {
            // The Token stores the row number, the slot, the answer id, the client key, the value,
            // the display text and, as priority, the answer's position i in the sorted array.
            // getRowIndex later returns that priority for the cell.
            final String text = answer.getValue();
            final String display = answer.getAnswerText();
            final Token info = row.get(columnRemap[position]);

            info.start = rowIndex;
            info.end = columnRemap[position];
            info.kind = answer.answerId;
            info.name = answer.clientKey;
            info.priority = i;
            info.value = text;
            info.label = display;

            this.cellsByKey.put(answer.getKey(), info);
          }

          // The measurement below runs for selectable answers as well as for cell answers.
          final byte type = answer.type;
          // Types 14 and 30 are measured from answerText; all other types are measured from the
          // value.
          final String cellValue2 = (type != 14) && (type != 30) ?
                                    answer.getValue() : answer.answerText;

          final String rtfCaption = StringUtils2.translate(
            this.answersByKey, cellValue2);

          String rtf = "";

          // The measured string depends on the type. Time and date types go through their formats, and
          // any failure there leaves an empty string, so the width falls back to footer or header
          // text.
          switch (type)
          {
            case 27:
            case 66:
              try {
                rtf = this.services.platform.formatTime(rtfCaption);
              }
              catch (final Exception ex) {
                rtf = "";
              }
              break;
            case 26:
            case 65:
              try {
                // An answer's own format code takes precedence over settings.dateFormat.
                final Byte trueCode = answer.flagCodeA;
                final byte code = (trueCode != null) ?
                        trueCode.byteValue() : this.settings.dateFormat;

                rtf = this.services.platform.formatDate(rtfCaption, code);
              }
              catch (final Exception ex) {
                rtf = "";
              }
              break;
            case 25:
            case 67:
              try {
                final Byte trueCode = answer.flagCodeA;
                final byte code = (trueCode != null) ?
                        trueCode.byteValue() : this.settings.dateFormat;

                rtf = this.services.platform.formatDateTime(rtfCaption, code);
              }
              catch (final Exception ex) {
                rtf = "";
              }
              break;
            default:
              rtf = ScreenTypes.plainText(rtfCaption);
          }

          // The footer candidate is the plain translated answer text, kept per slot when it is
          // longer than the current one.
          final String footerStringRendered = ScreenTypes.plainText(StringUtils2.translate(
              this.answersByKey, answer.getAnswerText()));

          // Update column with longest string
          if ((columnRemap.length > position) && (row.size() > columnRemap[position])) {
            if (this.longestColumnStrings[columnRemap[position]].length() < rtf.length()) {
              this.longestColumnStrings[columnRemap[position]] = rtf;
            }

            if (this.columnFooterStrings[columnRemap[position]].length() < footerStringRendered.length()) {
              this.columnFooterStrings[columnRemap[position]] = footerStringRendered;
            }
          }

          // Alignment and padding per slot end up as the largest value among the slot's answers,
          // with each answer falling back to the settings default. Cells with iconCode 0 and 2
          // give columnAlignX 2.
          final byte colAlignX = (answer.iconCode != null) ? answer.iconCode.byteValue()
                  : this.settings.defaultAlignX;

          if (colAlignX > this.columnAlignX[columnRemap[position]]) {
            this.columnAlignX[columnRemap[position]] = colAlignX;
          }

          final byte colAlignY = (answer.subCodeA != null) ? answer.subCodeA.byteValue()
                  : this.settings.defaultAlignY;

          if (colAlignY > this.columnAlignY[columnRemap[position]]) {
            this.columnAlignY[columnRemap[position]] = colAlignY;
          }

          final byte colPadX = (answer.extraOptionD != null) ? answer.extraOptionD.byteValue()
                  : this.settings.defaultPadX;

          if (colPadX > this.columnPadX[columnRemap[position]]) {
            this.columnPadX[columnRemap[position]] = colPadX;
          }

          final byte colPadY = (answer.extraOptionA != null) ? answer.extraOptionA.byteValue()
                  : this.settings.defaultPadY;

          if (colPadY > this.columnPadY[columnRemap[position]]) {
            this.columnPadY[columnRemap[position]] = colPadY;
          }
        }
        else {
          // An answer outside the row position that has no row is an error, unless the preload
          // limit cut rows; in that case it is skipped.
          if (!this.rowLimitWarned) {
            throw new RuntimeException("Missing row index for row with " +
                                       "client key " + key);
          }
        }
      }

      // Use the column template for empty autosized columns
      for (int i = 0; i < itemCount; i++) {
        // Autosized columns (colWidth -1) of an alignable type with nothing measured use the
        // column name as their measured text, so rankAnswers still reserves room for it.
        final Answer[] columns = this.tableModel.entries;

        if (columns[columnRemap[i]].colWidth == -1)
        {
          byte choiceType = columns[columnRemap[i]].attributeType;
          // Only attribute types from 0 to 127 count as standard here.
          final boolean standard = (choiceType & ~0x7f) == 0;

          if (!standard) {
            choiceType &= 0x7f;
          }

          if (standard && AnswerTypes.isAlignable(choiceType)
              && (this.longestColumnStrings[columnRemap[i]].length() == 0))
          {
            final String emptyCellString = ScreenTypes.plainText(
                this.tableModel.getName(columnRemap[i]));

            this.longestColumnStrings[columnRemap[i]] = emptyCellString;
          }
        }
      }

      indexAnswers(remaining);

      // A remembered focus key puts the selection back on the row that now holds that answer and
      // cancels the pending focus.
      if (!StringUtils2.isEmpty(this.focusedKey)) {
        final Integer rr = (Integer) this.rowIndexByKey.get(this.focusedKey);

        if (rr != null) {
          this.selectedRow = rr.intValue();
          ((TableState) this.changes).selectRow(this.selectedRow);
          this.pendingFocusKey = null;
        }
      }

      // A pending focus that survives ends edit mode if it is active. Otherwise it is recorded as
      // TableState.fromIndex, which is -1 if the key no longer has a row, and toIndex is cleared
      // when the row was found.
      if (!StringUtils2.isEmpty(this.pendingFocusKey))
      {
        final Integer rr = (Integer) this.rowIndexByKey.get(this.pendingFocusKey);

        final int pendingRow = (rr != null) ? rr.intValue() : -1;

        if (this.editMode) {
          this.editMode = false;
          ((TableState) this.changes).leaveEditMode();
        }
        else {
          final TableState state = ((TableState) this.changes);
          state.fromIndex = pendingRow;

          if (pendingRow > -1) {
            state.toIndex = -1;
          }
        }
      }

      result = new PreparedAnswer[][]
            { new PreparedAnswer[0], remaining, new PreparedAnswer[0] };
    }

    return result;
  }

  @Override
  public String getAnswerLabel(final int row, final int col)
      throws PositionException
  {
    return getAnswerName(getRowIndex(row, col));
  }

  /**
   * Every (TableState) cast in this class relies on this factory having created the changes
   * object.
   */
  @Override
  public QuestionChanges createCache()
  {
    return new TableState(this.index, this.questionType);
  }

  @Override
  public int getAnswerIndex(final int row, final int col)
      throws PositionException
  {
    return getAnswerPriority(getRowIndex(row, col));
  }

  @Override
  public void onRowChanged(final int row)
  {
    clearSelectionState();
  }

  /**
   * Out-of-range rows return -1 instead of throwing.
   */
  @Override
  public short getQuestionNumber(final int row)
  {
    try
    {
      return this.answerIds[row];
    }
    catch (final Exception ex)
    {
      return -1;
    }
  }

  @Override
  public byte getAnswerState(final int row, final int col)
      throws PositionException
  {
    return getAnswerFlag(getRowIndex(row, col));
  }

  @Override
  public Object getContext()
  {
    return this.lock;
  }

  @Override
  public String getAnswerDescription(final int row, final int col)
      throws PositionException
  {
    return getCellValueAt(getRowIndex(row, col));
  }

  /**
   * Returns the column's value alignment, with settings fallbacks; the color argument depends on
   * whether the table is in edit mode.
   */
  @Override
  public Point2 getQuestionOffset(final int column)
  {
    final Answer[] items = this.tableModel.entries;
    final Byte val1 = items[column].valueVerticalAlignment;
    final Byte val2 = items[column].valueAlignment;
    final byte style1 = (val1 != null) ? val1.byteValue() : this.settings.valueVerticalAlignment;
    final byte style2 = (val2 != null) ? val2.byteValue() : this.settings.valueAlignment;

    final Integer orientation = this.tableModel.entries[column].alignCode;

    final int borderCode = ValueUtils.resolveOrientation(
      orientation, true, this.editMode ? this.styleSource.customOptions.getValueColor() :
                                         this.styleSource.customOptions.getDefaultColor());

    return new Point2(style1, style2, borderCode);
  }

  @Override
  public int[] getPrimaryIndices(final byte key)
  {
    // -1 stands for no group and yields an empty array.
    if (key == -1) {
      return new int[0];
    }

    return StringUtils2.toIntArray((Vector) this.primaryGroups.get(new Byte(key)));
  }

  @Override
  public byte getAnswerStatus(final int row, final int col)
      throws PositionException
  {
    return getAnswerStatus(getRowIndex(row, col));
  }

  @Override
  public boolean isAnswerChecked(final int row, final int col)
      throws PositionException
  {
    return isAnswerChecked(getRowIndex(row, col));
  }

  @Override
  public boolean isQuestionVisible(final int column)
  {
    return this.tableModel.entries[column].colWidth != 0;
  }

  /**
   * Maps the key of every filled cell to its row and column; Tokens with kind -1 hold no answer
   * and are left out.
   */
  @Override
  public void rebuildMapAll(final Hashtable map)
  {
    map.clear();

    final int rowCount = getRowCount();
    final int colCount = getColumnCount();

    for (int ii = 0; ii < rowCount; ii++) {
      final ItemList row = getRowAt(ii);

      for (int jj = 0; jj < colCount; jj++) {
        final Token info = row.get(jj);
        final String key = (info.kind == -1) ?
          null : PreparedReply.buildKey(info.kind, info.name);

        if (key != null) {
          map.put(key, new CellRef(ii, jj));
        }
      }
    }
  }

  /**
   * Checks whether the question flags enable navigation.
   *
   * @return true if navigation is enabled, false otherwise.
   */
  @Override
  public boolean isAvailable()
  {
    return !ScreenTypes.isListType(this.questionType)
        && ((this.question.flags & 4) > 0);
  }

  @Override
  public boolean isQuestionLocked(final int column)
  {
    return this.tableModel.entries[column].colSortDesc;
  }

  /**
   * Filters rows by per-column texts and rebuilds the visible order. In edit mode, or with a null
   * or empty filter array, nothing changes.
   */
  @Override
  public void applySearchValues(final String[] filter)
  {
    // Do not filter in edit mode, do not accept null or empty values
    if (this.editMode || (filter == null) || (filter.length <= 0)) {
      return;
    }

    this.filterValues = filter;

    final ItemIndex state = this.sortModel;
    // Each cell is matched against both its value and its display label.
    final String[][] thisIndexMatrix = getAnswerMatrix();

    final int rowCount = getRowCount();
    final int colCount = getColumnCount();
    final String[][] thatIndexMatrix = (String[][]) Array.newInstance(String.class, new int[]
                                                                  { rowCount, colCount });

    for (int ii = 0; ii < rowCount; ii++)
    {
      final ItemList row = getRowAt(ii);

      for (int jj = 0; jj < colCount; jj++) {
        thatIndexMatrix[ii][jj] = row.get(jj).label;
      }
    }

    final SearchHelper helper = state.sorter;

    // Matching only runs when the sorter's hideEmpty flag is set; otherwise the existing filtered
    // order is rebuilt unchanged.
    if (helper.hideEmpty) {
      boolean empty = true;

      for (int i = 0; i < filter.length; i++) {
        if (!StringUtils2.isEmpty(filter[i])) {
          empty = false;
          break;
        }
      }

      // A filter whose strings are all empty resets the sorter instead of matching.
      if (empty) {
        helper.reset();
      }
      else {
        helper.visibleKeys.clear();
        helper.labels = filter;
        final int rows = helper.source.getRowCount();

        // A row stays visible only if every filter column matches, and the first mismatch ends its
        // check. A RuntimeException for one column skips that column.
        for (int ii = 0; ii < rows; ii++) {
          helper.matched[ii] = true;

          for (int jj = 0; jj < filter.length; jj++) {
            try
            {
              final String text1 = thisIndexMatrix[ii][jj];
              final String text2 = thatIndexMatrix[ii][jj];

              helper.matched[ii] = helper.matched[ii]
                      && helper.matches(filter[jj], helper.source.getColumnType(jj), text1, text2);

              if (!helper.matched[ii])
                break;
            }
            catch (final RuntimeException ex) {
            }
          }

          // A selected row that fails the filter stays visible when it is answered and selection
          // is locked; otherwise its selection is cleared through onRowChanged.
          if ((helper.source.getSelectedRow() == ii) && !helper.matched[ii])
          {
            if (helper.source.isQuestionAnswered(ii)
                && helper.source.isLocked()) {
              helper.matched[ii] = true;
            }
            else {
              final Registry model = helper.source;
              model.onRowChanged(model.getSelectedRow());
            }
          }
        }

        // For example, matched {true, false, true} gives filteredCount 2 and filteredOrder {0, 2}.
        helper.filteredCount = 0;

        for (int ii = 0; ii < helper.matched.length; ii++) {
          if (helper.matched[ii]) {
            helper.filteredCount++;
          }
        }

        helper.filteredOrder = new int[helper.filteredCount];

        int jj = 0;

        for (int ii = 0; ii < helper.matched.length; ii++) {
          if (helper.matched[ii]) {
            helper.filteredOrder[jj++] = ii;

            if (helper.preload) {
              helper.addKey(ii);
            }
          }
        }
      }
    }

    state.rebuild(state.sorter.filteredOrder);

    ((TableState) this.changes).reordered = true;
  }

  @Override
  public void removeAnswer(final short answerId, final String clientKey)
      throws Exception
  {
    // Always throws; rows are taken out as a whole with removeRow.
    throw new Exception(
        "removeAnswer() cannot be applied " +
                        "in TableScreen/TableMenuScreen");
  }

  @Override
  public void sortBy(final int col)
  {
    // Edit mode and negative columns are ignored.
    if (this.editMode || (col < 0)) {
      return;
    }

    final ItemIndex state = this.sortModel;
    final String[][] thisIndexMatrix = getAnswerMatrix();

    // Picking the same column again flips its included flag. setTableSorting writes included as
    // !ascending, so each call reverses the direction. All other columns lose their visited mark.
    for (int ii = 0; ii < state.visited.length; ii++) {
      if (ii == col) {
        state.visited[ii] = true;
        state.included[ii] = !state.included[ii];
      }
      else {
        state.visited[ii] = false;
      }
    }

    state.buildOrder(thisIndexMatrix, true);

    state.rebuild(state.sorter.filteredOrder);

    ((TableState) this.changes).reordered = true;
  }

  @Override
  public String getAnswerText(final int row, final int col)
      throws PositionException
  {
    return getAnswerText(getRowIndex(row, col));
  }

  @Override
  public boolean isAnswerEditable(final int row, final int col)
      throws PositionException
  {
    final int index = getRowIndex(row, col);

    if (this.isListMode) {
      return isAnswerEditable(index);
    }

    // Outside list mode only answer types 11, 14, 19 and 30 can be edited, and the base check
    // decides among those.
    final byte cellMode = getAnswerTypeOf(getRowIndex(row, col));

    if ((cellMode != 11) && (cellMode != 14) && (cellMode != 19) && (cellMode != 30)) {
      return false;
    }

    return isAnswerEditable(index);
  }

  /**
   * Removes every answer of a row from answerTable and, while notifying, records the deletion in
   * TableState. Removing the same key twice in one cycle throws, and so does an unknown key while
   * no rows were truncated.
   */
  @Override
  public void removeRow(final String rowKey) throws Exception
  {
    if (this.removedKeys.contains(rowKey)) {
      throw new RuntimeException("Table row with clientKey=" + rowKey +
                                 " cannot be removed twice within " +
                                 "the same screen value change / external " +
                                 "event update cycle.");
    }

    if (!this.rowLimitWarned && !this.rowsByKey.containsKey(rowKey)) {
      throw new Exception("Table does not contain a row with clientKey=" +
                          rowKey);
    }

    final ItemList row = (ItemList) this.rowsByKey.get(rowKey);

    // A known row is removed cell by cell; cells with kind -1 hold no answer.
    if (row != null) {
      final int count = row.size();
      final boolean isMonitoring = this.eventState.isNotifying();
      final boolean inserted = isMonitoring && ((TableState) this.changes).insertedRows.containsKey(rowKey);

      // Remove all answers within the row
      for (int columnCount = 0; columnCount < count; columnCount++) {
        final Token info = row.get(columnCount);
        final String answerKey = (info.kind == -1) ?
            null : PreparedReply.buildKey(info.kind, info.name);

        if (answerKey != null) {
          this.answerTable.removeByName(answerKey);

          // A row inserted in this cycle is dropped from insertedRows and not reported as deleted,
          // by any of its cells. A row updated in this cycle is dropped from updatedRows; a cell
          // for which neither list has the row reports it as deleted.
          if (isMonitoring) {
            boolean addValue = !inserted;
            final TableState state = ((TableState) this.changes);

            if (state.insertedRows.containsKey(rowKey)) {
              state.insertedRows.remove(rowKey);
              addValue = false;
            }

            if (state.updatedRows.containsKey(rowKey)) {
              state.updatedRows.remove(rowKey);
              addValue = false;
            }

            if (addValue)
              state.deletedRows.put(rowKey, answerKey);
          }
        }
      }
    }
    else if (this.rowLimitWarned) {
      // row was truncated: remove all registered answers of this client key
      final EntryTable table = this.answerTable;
      // Matching answers are gathered first and removed afterwards, so answerTable is not changed
      // while it is being enumerated. Only selectable answers and answers outside the row position
      // are removed here.
      final Vector list = new Vector();
      final Enumeration aa = table.elements();

      while (aa.hasMoreElements()) {
        final PreparedReply reply = (PreparedAnswer) aa.nextElement();

        if (StringUtils2.equal(rowKey, reply.clientKey)) {
          list.add(reply);
        }
      }

      final int sizeTemp = list.size();
      final PreparedAnswer[] removeList = new PreparedAnswer[sizeTemp];

      for (int i = 0; i < sizeTemp; i++)
        removeList[i] = (PreparedAnswer) list.elementAt(i);

      for (int i = 0; i < sizeTemp; i++) {
        final PreparedAnswer answer = removeList[i];

        if (AnswerTypes.isSelectable(answer.type) ||
            (answer.rankKey != this.tableAnswerType))
        {
          final EntryTable entries = this.answerTable;
          final short answerId = answer.answerId;
          entries.removeByName(PreparedReply.buildKey(answerId, rowKey));
        }
      }
    }

    // Clear possible row answer
    final String answerKey = (String) this.keyMap.get(rowKey);

    // keyMap holds the key of the row's selectable answer, which is removed as well.
    if (!StringUtils2.isEmpty(answerKey)) {
      this.answerTable.removeByName(answerKey);
    }

    // Clear screen-scope row-selection
    if ((row != null) && (this.selectedRow == row.expected)) {
      clearSelectionState();

      if (this.editMode) {
        this.editMode = false;
        ((TableState) this.changes).leaveEditMode();
      }
    }

    // The key is remembered, so a second removal before the next rebuild fails.
    this.rowsByKey.remove(rowKey);
    this.removedKeys.put(rowKey, rowKey);
  }

  @Override
  public byte getQuestionMode(final int column)
  {
    // A per-column override falls back to settings, as in getQuestionLevel, getQuestionFormat and
    // getQuestionKind.
    final Byte val = this.tableModel.entries[column].sortOrder;

    return (val != null) ? val.byteValue() : this.settings.defaultColumnOrder;
  }

  @Override
  public Point2 getAnswerPosition(final int row, final int col)
      throws PositionException
  {
    return getCaptionHintFont(getRowIndex(row, col));
  }

  @Override
  public float getAnswerMinimum(final int row, final int col)
      throws PositionException
  {
    return getAnswerMinimum(getRowIndex(row, col));
  }

  @Override
  public boolean selectAnswer(final String clientKey)
  {
    // A successful selection drops the focused column.
    if (super.selectAnswer(clientKey))
    {
      this.tableModel.lastIndex = -1;
      return true;
    }
    else
      return false;
  }

  @Override
  public Point2 getAnswerOffset(final int row, final int col)
      throws PositionException
  {
    return getCaptionFont(getRowIndex(row, col));
  }

  @Override
  public boolean isPaged()
  {
    return this.settings.allowSorting;
  }

  @Override
  public byte getAnswerFormat(final int row, final int col)
      throws PositionException
  {
    return getAnswerFormat(getRowIndex(row, col));
  }

  @Override
  public Point2 getAnswerSize(final int row, final int col)
      throws PositionException
  {
    return getValueFont(getRowIndex(row, col));
  }

  /**
   * List screens return only the selection. Other screens return the selection first, then every
   * non-selectable answer except multi-select answers that are not selected.
   */
  @Override
  public PreparedReply[] getReplies()
  {
    final Vector tmpList = new Vector();
    final NavigationAnswer nav = this.selection;

    if (nav != null)
    {
      if (this.isListMode) {
        return new PreparedReply[]
        { nav.answer };
      }

      tmpList.addElement(nav.answer);
    }

    for (Enumeration e = this.answerTable.elements(); e.hasMoreElements();)
    {
      final PreparedAnswer answer = (PreparedAnswer) e.nextElement();

      if (!AnswerTypes.isSelectable(answer.type))
      {
        final byte type = answer.type;

        if (AnswerTypes.isMultiSelect(type) && answer.isSelected())
        {
          tmpList.addElement(answer);
          continue;
        }

        if (!AnswerTypes.isMultiSelect(type))
        {
          tmpList.addElement(answer);
        }
      }
    }

    final PreparedReply[] outputList = new PreparedReply[tmpList.size()];
    tmpList.copyInto(outputList);

    return outputList;
  }

  public final PreparedAnswer getAnswerAt(final int row)
  {
    // A row with an empty key or without a row answer gives null.
    final String rowKey = this.rowKeys[row];

    return !StringUtils2.isEmpty(rowKey) ?
           (PreparedAnswer) this.answersByClientKey.get(rowKey) : null;
  }

  @Override
  public float getAnswerMaximum(final int row, final int col)
      throws PositionException
  {
    return getAnswerMaximum(getRowIndex(row, col));
  }

  @Override
  public String getAnswerHint(final int row, final int col)
      throws PositionException
  {
    return getCaptionHint(getRowIndex(row, col));
  }

  @Override
  public boolean isStarted()
  {
    return ((this.question.flags & 8) > 0)
        && (isComplete() || isEmpty());
  }

  public final ItemList getRowAt(final int index)
  {
    ItemList row = null;

    // Indexes at or past the row count give null.
    if ((this.rows.size() != 0) && (this.rows.size() > index)) {
      row = (ItemList) this.rows.get(index);
    }

    return row;
  }

  /**
   * Returns the header of the <code>column</code> th column.
   *
   * @param column int
   *
   * @return String
   */
  @Override
  public String getQuestionTitle(final int column)
  {
    return StringUtils2.translate(this.answersByKey,
        this.tableModel.entries[column].answerText);
  }

  public void addRowAnswer(final PreparedAnswer step2)
  {
    // A later answer with the same client key replaces the earlier one, and each hint text is
    // collected only once.
    this.answersByClientKey.put(step2.clientKey, step2);

    final String group = step2.getHintText();

    if (!this.groupNames.contains(group))
      this.groupNames.add(group);
  }

  @Override
  public byte getQuestionType(final int column)
  {
    return this.tableModel.getType(column);
  }

  @Override
  public int getQuestionValue(final int column)
  {
    // The argument is used as a row number for getAnswerAt.
    final PreparedAnswer answer = getAnswerAt(column);

    final Integer orientation = (answer != null) ? answer.spanCount : null;

    return ValueUtils.resolveOrientation(
      orientation, this.rightToLeft, this.styleSource.customOptions.getColor());
  }

  /**
   * Clears the row selection and remembers the key of the previously
   * selected answer as pending focus key.
   */
  public void clearSelectionState()
  {
    final NavigationAnswer nav = this.selection;

    if (nav != null)
    {
      final PreparedAnswer answer = nav.answer;

      if (answer != null) {
        answer.setSelected(false);
        this.pendingFocusKey = answer.getKey();
      }
    }

    this.selection = null;
    this.selectedRow = -1;
  }

  @Override
  public boolean isAnswerVisible(final int row, final int col)
      throws PositionException
  {
    return isAnswerVisible(getRowIndex(row, col));
  }

  @Override
  public String getAnswerValue(final int row, final int col,
      final String text) throws PositionException
  {
    return getAnswerValue(getRowIndex(row, col), text);
  }

  /**
   * Returns the column indexes in display order, hidden columns last.
   */
  public int[] computeRowOrder()
  {
    final int colCount = getColumnCount();
    final TypedIndex[] fields = new TypedIndex[colCount];

    // Columns are sorted by the data values that setAnswers fills from colPriority.
    for (int ii = 0; ii < colCount; ii++) {
      fields[ii] = new TypedIndex(ii, this.tableModel.data[ii]);
    }

    ValueUtils.sortArray(fields, 0, colCount - 1, null);

    final Vector selector1 = new Vector();
    final Vector selector2 = new Vector();

    // Columns of category 0 keep their sorted order but go after all the others. Categories [0,
    // -1, 5] in sorted order 0, 1, 2 give {1, 2, 0}.
    for (int ii = 0; ii < colCount; ii++) {
      final int colNo = fields[ii].index;

      if (getQuestionCategory(colNo) != 0) {
        selector1.add(new Integer(colNo));
      }
      else {
        selector2.add(new Integer(colNo));
      }
    }

    final int arraySize2 = selector2.size();

    for (int ii = 0; ii < arraySize2; ii++) {
      selector1.add(selector2.get(ii));
    }

    return StringUtils2.toIntArray(selector1);
  }

  /**
   * @param column int
   * @return byte
   */
  public byte getQuestionCategory(final int column)
  {
    // colWidth doubles as the category: 0 hides the column, -1 and -2 size it from content (-2
    // also fills leftover space), and positive values are measured from sample text in
    // rankAnswers.
    return this.tableModel.entries[column].colWidth;
  }

  @Override
  public ChoiceList[] getQuestionOptions(final int column)
  {
    final AnswerItem[] options = this.tableModel.entries[column].getAnswerItems();
    final Table model = this.tableModel;
    final Answer[] columns = model.entries;
    final boolean vertical =
            (columns[column].attributeType == 6) ? columns[column].hasIcon : false;

    // Only columns of type 6 offer filter choices.
    if (model.getType(column) != 6) {
      return new ChoiceList[0];
    }

    final TableSortIndex sortIndex = this.sortModel;
    final String[] values;
    final String currentValue;

    // The current choice is this column's entry in the sorter's labels, which hold the last filter
    // strings.
    if ((sortIndex != null) && ((values = sortIndex.sorter.labels) != null)
        && (column < values.length) && !StringUtils2.isEmpty(values[column])) {
      currentValue = values[column];
    }
    else {
      currentValue = "";
    }

    final ChoiceList[] localCombo = AnswerTypes.buildChoices(
        (byte) 6, null, options, currentValue, this.answersByKey, true, vertical);
    final int length = localCombo.length;

    // a blank entry already exists
    for (int i = 0; i < length; i++) {
      // When the built choices already contain an empty value, they are sorted and returned as
      // they are.
      if (StringUtils2.isEmpty(localCombo[i].value)) {
        ValueUtils.sortArray(localCombo, 0, localCombo.length - 1, null);
        return localCombo;
      }
    }

    ValueUtils.sortArray(localCombo, 0, localCombo.length - 1, null);

    // Otherwise a blank entry goes first, selected when no filter value is set, and the sorted
    // choices follow with their indexes shifted by one.
    final ChoiceList[] outputList = new ChoiceList[options.length + 1];

    // create blank entry
    outputList[0] = new ChoiceList("", "", 0,
            StringUtils2.isEmpty(currentValue), vertical, null, false);

    for (int i = 0; i < length; i++)
    {
      outputList[i + 1] = new ChoiceList(localCombo[i].caption,
        localCombo[i].value,
        i + 1,
        !StringUtils2.isEmpty(currentValue) && localCombo[i].selected,
        vertical,
        localCombo[i].getTag(),
        localCombo[i].highlighted);
    }

    return outputList;
  }

  @Override
  public PreparedAnswer findNewestAnswer()
  {
    return getFirstAnswer();
  }

  /**
   * Returns the row of each key's cell, in ascending row order. Keys mapped to rows 4 and 1 give
   * {1, 4}.
   */
  public final int[] mapRowIndexes(final String[] keys, final Hashtable map)
  {
    final int length = keys.length;
    final CellRef[] cells = new CellRef[length];

    for (int i = 0; i < length; i++) {
      cells[i] = (CellRef) map.get(keys[i]);
    }

    final ValueComparer comp = new ValueComparer()
    {
      @Override
      public int compare(final Object orig, final Object probe)
      {
        final CellRef cell1 = (CellRef) orig;
        final CellRef cell2 = (CellRef) probe;

        return cell1.row - cell2.row;
      }
    };

    ValueUtils.sortObjectArray(cells, 0, length - 1, comp);

    final int[] list = new int[length];

    for (int i = 0; i < length; i++) {
      list[i] = cells[i].row;
    }

    return list;
  }

  @Override
  public int getAnswerColor(final int row, final int col)
      throws PositionException
  {
    return getAnswerColor(getRowIndex(row, col));
  }

  @Override
  public boolean isAnswerEnabled(final int row, final int col)
      throws PositionException
  {
    return isAnswerEnabled(getRowIndex(row, col));
  }

  @Override
  public byte getAnswerKind(final int row, final int col)
      throws PositionException
  {
    return getAnswerKind(getRowIndex(row, col));
  }

  /**
   * Builds a row-by-column matrix of cell values, the input for sorting and for filtering.
   */
  public final String[][] getAnswerMatrix()
  {
    final int rowCount = getRowCount();
    final int colCount = getColumnCount();
    final String[][] thisIndexMatrix = (String[][]) Array.newInstance(String.class, new int[]
                                                         { rowCount, colCount });

    for (int ii = 0; ii < rowCount; ii++)
    {
      final ItemList row = getRowAt(ii);

      for (int jj = 0; jj < colCount; jj++) {
        thisIndexMatrix[ii][jj] = row.get(jj).value;
      }
    }

    return thisIndexMatrix;
  }

  /**
   * Returns a copy of the pending imported values and clears them.
   */
  @Override
  public String[] getNames()
  {
    String[] copy = null;

    if (this.pendingValues != null)
    {
      copy = new String[this.pendingValues.length];

      for (int ii = 0; ii < this.pendingValues.length; ii++) {
        copy[ii] = this.pendingValues[ii];
      }

      this.pendingValues = null;

      return copy;
    }

    return copy;
  }

  @Override
  public boolean isDirty()
  {
    return (!StringUtils2.isEmpty(this.question.note) ||
            isAvailable() || isStarted());
  }

  @Override
  public EdgeInsets getAnswerPadding(final int row, final int col)
  {
    try
    {
      // Works like getAnswerMargin, but with padding and the padding defaults from settings.
      final int rowNo = getRowIndex(row, col);
      final PreparedAnswer[] answers = this.answerTable.answers;

      return ScreenSearchHelper.resolveAltInsetsFromStyle(
          (rowNo >= answers.length) ? null : answers[rowNo], this.settings);
    }
    catch (final PositionException ex)
    {
      return new EdgeInsets(this.settings.answerPaddingTop, this.settings.answerPaddingRight,
          this.settings.answerPaddingBottom, this.settings.answerPaddingLeft);
    }
  }

  @Override
  public Point2 getAnswerIconPosition(final int row, final int col)
      throws PositionException
  {
    return getAnswerOrigin(getRowIndex(row, col));
  }

  @Override
  public boolean isQuestionMandatory(final int column)
  {
    final Table model = this.tableModel;

    // Type-12 columns are never mandatory; other columns follow hasExtra.
    return (model.getType(column) != 12) ? model.entries[column].hasExtra : false;
  }

  public int getRowIndex(final int row, final int col)
      throws PositionException
  {
    // Resolves a cell to the position that partitionEntries stored as Token.priority. A missing
    // row, a missing Token or an empty cell (priority -1) throws PositionException.
    final ItemList itemList = getRowAt(row);
    Token info;

    if ((itemList == null) || ((info = (Token) itemList.items.get(col)) == null)) {
      info = null;
    }

    if ((info != null) && (info.priority != -1)) {
      return info.priority;
    }

    throw new PositionException(row, col);
  }

  @Override
  public boolean isQuestionAnswered(final int row)
  {
    // -1 means the row has no selectable answer.
    return this.answerIds[row] != -1;
  }

  @Override
  public String getQuestionDescription(final int row)
  {
    // Returns the hint text of the row answer, or null when the row has no key or no row answer.
    final String rowKey = this.rowKeys[row];

    if (StringUtils2.isEmpty(rowKey))
    {
      return null;
    }

    final PreparedAnswer answer = (PreparedAnswer) this.answersByClientKey.get(rowKey);

    return (answer == null) ? null : answer.getHintText();
  }

  @Override
  public byte getQuestionLevel(final int column)
  {
    final Byte val = this.tableModel.entries[column].columnSizeType;

    return (val != null) ? val.byteValue() : this.settings.columnSizeType;
  }

  @Override
  public ChoiceList[] getAnswerChoices(final int row, final int col)
      throws PositionException
  {
    return getAnswerChoices(getRowIndex(row, col));
  }

  @Override
  public boolean isModified()
  {
    return this.editMode;
  }

  @Override
  public byte getQuestionFormat(final int column)
  {
    final Byte val = this.tableModel.entries[column].sortMode;

    return (val != null) ? val.byteValue() : this.settings.defaultSecondaryOrder;
  }

  @Override
  public boolean selectByKey(final String clientKey)
  {
    if (super.selectByKey(clientKey))
    {
      this.tableModel.lastIndex = -1;
      return true;
    }
    else
      return false;
  }

  @Override
  public byte getQuestionKind(final int column)
  {
    final Byte val = this.tableModel.entries[column].borderType;

    return (val != null) ? val.byteValue() : this.settings.defaultBottom;
  }

  @Override
  public byte getAnswerMode(final int row, final int col)
      throws PositionException
  {
    return getAnswerWidth(getRowIndex(row, col));
  }

  public void resetIfNeeded()
  {
    // On a navigable question outside edit mode, focuses the first column that has a nonzero
    // colWidth and that the model shows as visible. When a column is focused, even one focused
    // earlier, the selected and focused answers are cleared and dirty is set, so buildPlan jumps
    // to it.
    if (this.question.isNavigable() && !this.editMode) {
      // focus the first visible editable column
      final Table model = this.tableModel;
      final int limit = model.entries.length;

      for (int ii = 0; ii < limit; ii++) {
        if ((model.entries[ii].colWidth != 0) && model.isVisible(ii)) {
          model.lastIndex = ii;
          break;
        }
      }

      if (model.lastIndex >= 0) {
        this.selectedAnswer = null;
        this.focusedAnswer = null;
        this.dirty = true;
      }
    }
  }

  @Override
  public boolean isEmpty()
  {
    // True only for a navigable question with at least one visible column.
    boolean hasSelection = false;

    if (this.question.isNavigable()) {
      final Table model = this.tableModel;
      final int limit = model.entries.length;

      for (int ii = 0; ii < limit; ii++) {
        if (model.isVisible(ii))
        {
          hasSelection = true;
          break;
        }
      }
    }

    return hasSelection;
  }

  @Override
  public Point2 getOrigin()
  {
    return new Point2((byte) 1, (byte) 0,
        this.styleSource.customOptions.getColor());
  }

  @Override
  public void setFocus(final String pointer)
  {
    // Focuses the column whose answer key equals pointer; if none matches, lastIndex stays as it
    // was.
    if (this.question.isNavigable() && !this.editMode) {
      // focus the column matching the given item key
      final Table model = this.tableModel;
      final int limit = model.entries.length;

      for (int ii = 0; ii < limit; ii++) {
        final Answer column = model.entries[ii];

        if (StringUtils2.equal(pointer, PreparedReply.buildKey(column.answerID, column.clientKey)))
        {
          model.lastIndex = ii;
          break;
        }
      }

      if (model.lastIndex >= 0) {
        this.selectedAnswer = null;
        this.focusedAnswer = null;
        this.dirty = true;
      }
    }
  }

  @Override
  public CellRef getStartCell()
  {
    final PreparedReply reply = this.selectedAnswer;

    if (reply == null) {
      return null;
    }

    // Token start and end hold the cell's row and slot.
    final Token selectedCell = (Token) this.cellsByKey.get(reply.getKey());

    return (selectedCell != null) ? new CellRef(
        selectedCell.start, selectedCell.end) : null;
  }

  @Override
  public byte getAnswerType(final int row, final int col)
      throws PositionException
  {
    return getAnswerTypeOf(getRowIndex(row, col));
  }

  @Override
  public SelectionState buildPlan()
  {
    // Converts recorded row keys into positions. Deleted rows are looked up in
    // previousCellPositions, and each is lowered by the number of deletions before it, since they
    // are applied one after another: rows 2 and 5 give 2 and 4.
    final TableState deletedState = (TableState) this.changes;
    final int[] deleted = mapRowIndexes(deletedState.keysOf(deletedState.deletedRows),
        this.previousCellPositions);

    // each deletion shifts the following row indexes
    int selectionOffset = 0;

    for (int ii : deleted) {
      ((TableState) this.changes).deletions.add(new ItemPosition(
          ii - selectionOffset));
      selectionOffset++;
    }

    // Generate insert buffer
    final TableState insertedState = (TableState) this.changes;

    // Insertions are looked up in the current cellPositions.
    for (int ii : mapRowIndexes(insertedState.keysOf(insertedState.insertedRows), this.cellPositions)) {
      ((TableState) this.changes).insertions.add(new ItemPosition(ii));
    }

    // Generate update buffer
    for (String key : ((TableState) this.changes).changedKeys(this.cellPositions))
    {
      final CellRef cellRef = (CellRef) this.cellPositions.get(key);

      if (cellRef != null) {
        ((TableState) this.changes).updates.add(new ItemPosition(
            cellRef.row, cellRef.column));
      }
    }

    // Generate update rows buffer
    final TableState state = (TableState) this.changes;
    final String[] sourceRows = state.keysOf(state.updatedRows);

    // Updated rows use the expected value from the row's ItemList.
    for (String key : sourceRows) {
      if (this.rowsByKey.containsKey(key)) {
        final int rowIndex = ((ItemList) this.rowsByKey.get(key)).expected;
        ((TableState) this.changes).pendingIndices.add(new Integer(rowIndex));
      }
    }

    // track focus change
    if (this.focusedAnswer != null) {
      // The focused cell goes to firstItem and the selected cell to lastItem.
      final CellRef cellRef = (CellRef) this.cellPositions.get(this.focusedAnswer.getKey());

      if (cellRef != null) {
        ((TableState) this.changes).firstItem = new ItemPosition(
            cellRef.row, cellRef.column);
      }
    }

    // track selection change
    if (this.selectedAnswer != null) {
      final CellRef cellRef = (CellRef) this.cellPositions.get(this.selectedAnswer.getKey());

      if (cellRef != null) {
        ((TableState) this.changes).lastItem = new ItemPosition(
            cellRef.row, cellRef.column);
      }
    }

    final int pos = this.tableModel.lastIndex;

    // The jump only happens when a focus change set dirty.
    if (this.dirty && (pos >= 0)) {
      ((TableState) this.changes).jumpTo(pos);
    }

    return this.changes;
  }

  @Override
  public int getAnswerLength(final int row, final int col)
      throws PositionException
  {
    return getAnswerLength(getRowIndex(row, col));
  }

  @Override
  public Hashtable buildValueMap()
  {
    if (this.filterValues != null) {
      final Hashtable map = new Hashtable();
      // Keys are the model column at each display position, written as strings, and null filter
      // strings become "". filterValues {"x", null} with order {2, 0} give {"2": "x", "0": ""}.
      final int[] columnOrder = computeRowOrder();

      for (int ii = 0; ii < this.filterValues.length; ii++)
      {
        final String key = String.valueOf(columnOrder[ii]);
        final String text = this.filterValues[ii];

        map.put(key, (text != null) ? text : "");
      }

      return map;
    }

    return null;
  }

  @Override
  public String getQuestionHint(final int row)
  {
    try
    {
      // Out-of-range rows give null.
      return this.clientKeys[row];
    }
    catch (final Exception ex) {
      return null;
    }
  }

  @Override
  public String getQuestionText(final int column)
  {
    final String key = StringUtils2.translate(
      this.answersByKey, this.tableModel.entries[column].predefinedValue);

    if (AnswerTypes.isNumberType(this.tableModel.getType(column))
      && !StringUtils2.isEmpty(key)) {

      final String[] elements = StringUtils2.split(key, "\u00a4");

      return elements.length > 0 ? elements[0] : null;
    }

    return key;
  }

  @Override
  public byte getQuestionStyle(final int column)
  {
    return this.tableModel.entries[column].colIndex;
  }

  @Override
  public int getScreenType()
  {
    return this.question.getType();
  }

  @Override
  public Object getAnswerData(final int row, final int col)
      throws PositionException
  {
    return getAnswerData(getRowIndex(row, col));
  }

  @Override
  public byte getAnswerOrientation(final int row, final int col)
      throws PositionException
  {
    return getAnswerOrientation(getRowIndex(row, col));
  }

  @Override
  public byte getMode()
  {
    return this.settings.alignment;
  }

  @Override
  public boolean isLastVisible()
  {
    // List screens depend on the remaining time; other screens always return true.
    if (this.isListMode) {
      return hasTimeRemaining();
    }
    else
      return true;
  }

  @Override
  public byte getAnswerLevel(final int row, final int col)
      throws PositionException
  {
    final int rowNo = getRowIndex(row, col);
    final PreparedAnswer[] answers = this.answerTable.answers;
    // Positions past the end of answers use the default cell color.
    final PreparedAnswer ans = (rowNo >= answers.length) ? null : answers[rowNo];

    if (ans != null) {
      final Byte color = ans.flagCodeB;

      if (color != null) {
        return color.byteValue();
      }
    }

    return this.settings.defaultCellColor;
  }

  @Override
  public void putReply(final String key, final String value)
  {
    super.putReply(key, value);

    // While notifying, the first column whose name contains the key marks the table as scrolled.
    // With no rows nothing is checked, because row 0's size bounds the loop.
    if (this.eventState.isNotifying()) {
      for (int ii = 0; ii < ((this.rows.size() == 0) ? 0 :
                               ((ItemList) this.rows.get(0)).size()); ii++)
      {
        if (this.tableModel.getName(ii).contains(key)) {
          ((TableState) this.changes).scrolled = true;
          return;
        }
      }
    }
  }

  @Override
  public boolean setAnswersValues(final Hashtable answers)
  {
    // Keys are model column numbers as strings, and each value lands at its own column index if
    // that column is visible. The catch skips keys that do not parse or that lie outside the
    // array.
    final int[] columnOrder = computeRowOrder();
    final int length = columnOrder.length;
    final String[] imported = new String[length];

    for (int ii = 0; ii < length; ii++) {
      imported[ii] = "";
    }

    boolean itemsEmpty = true;

    for (Enumeration e = answers.keys(); e.hasMoreElements();) {
      try
      {
        final String position = (String) e.nextElement();
        final int columnNo = Integer.parseInt(position);

        for (int ii = 0; (ii < columnOrder.length) && (columnOrder[ii] != columnNo); ii++) {
        }

        final String value = (String) answers.get(position);

        // itemsEmpty stays true only when every value is empty.
        if (itemsEmpty && !StringUtils2.isEmpty(value)) {
          itemsEmpty = false;
        }

        // discard any import to read-only columns
        if (this.tableModel.isVisible(columnNo))
        {
          imported[columnNo] = value;
        }
      }
      catch (final Exception ex) {
      }
    }

    // While notifying, the values go straight to TableState; otherwise they wait in pendingValues,
    // which stays null for an all-empty import.
    if (this.eventState.isNotifying()) {
      ((TableState) this.changes).groupMessage = imported;
    }
    else {
      this.pendingValues = itemsEmpty ? null : imported;
    }

    return true;
  }

  @Override
  public boolean isAnswerSelected(final int row, final int col)
      throws PositionException
  {
    return isAnswerSelected(getRowIndex(row, col));
  }

  @Override
  public boolean isAnswerMarked(final int row, final int col)
      throws PositionException
  {
    return isAnswerMarked(getRowIndex(row, col));
  }

  @Override
  public String getAnswerCaption(final int row, final int col)
      throws PositionException
  {
    // the caption of the cell's value: its value info (a unit), not its text
    return getAnswerNote(getRowIndex(row, col));
  }

  @Override
  public boolean isQuestionSelected(final int column)
  {
    // True only for the focused, editable column while the dirty flag is set.
    return this.dirty && isQuestionEditable(column)
        && (this.tableModel.lastIndex == column);
  }

  @Override
  public void setAnswers(final Answer[] items)
  {
    // Sortable non-group items become model columns, non-group items in the row position become
    // row answers, and all other items are removed.
    for (int ii = 0; ii < items.length; ii++) {
      final Answer item = items[ii];
      final boolean matches = item.colSortable;
      final boolean itemDeleted = AnswerTypes.isGroupType(item.attributeType);
      final boolean nav = (item.colIndex == this.tableAnswerType);

      if (matches && !itemDeleted)
      {
        final Table model = this.tableModel;

        // Suppress adding choice list items and the sort position item
        if ((item.attributeType == 32) || (model.mode == item.colIndex)) {
          continue;
        }

        // entries grows by one and data is reallocated to match; data is refilled after the sort
        // below.
        final Answer[] tempColumns = new Answer[model.entries.length + 1];
        model.data = new byte[tempColumns.length];

        for (int ii2 = 0; ii2 < model.entries.length; ii2++) {
          tempColumns[ii2] = model.entries[ii2];
        }

        model.entries = tempColumns;

        final Answer added;

        // The options of type-6 columns are filtered and sorted before the column is stored.
        if (AnswerTypes.getType(item) == 6)
        {
          final AnswerItem[] list = AnswerTypes.filterOptions(item.getAnswerItems());

          ValueUtils.sortArray(list, 0, list.length - 1, null);
          added = new Answer(item, list);
        }
        else {
          added = item;
        }

        final String itemKey = PreparedReply.buildKey(added.answerID, added.clientKey);

        model.entries[model.entries.length - 1] = added;
        model.map.put(itemKey, itemKey);

        // Only columns with a nonzero colWidth raise model.count.
        if (item.colWidth != 0)
        {
          model.count++;
        }

        // After entries is sorted, data is refilled so that data[j] is the colPriority of
        // entries[j], which computeRowOrder sorts by.
        ValueUtils.sortArray(model.entries, 0, model.entries.length - 1, new ExceptionLogger(model));

        for (int jj = 0; jj < model.entries.length; jj++) {
          model.data[jj] = model.entries[jj].colPriority;
        }
      }
      else if (!itemDeleted && nav)
      {
        // A row answer takes its earlier reply from oldAnswers before it is registered.
        final PreparedAnswer answer = new PreparedAnswer(this.questionType,
                item,
                false);

        applyReply(answer, this.oldAnswers.getByKey(answer.answerId, answer.clientKey));

        addRowAnswer(answer);
      }
      else {
        removeAnswer2(item.answerID, item.clientKey);
      }
    }
  }

  public int[] getQuestionGroup(final byte groupCode)
  {
    return getPrimaryIndices(groupCode);
  }

  @Override
  public void setTableRowBackgroundColor(final String key, final Integer value)
  {
    // A null value removes the row's entry. A change made while notifying and outside edit mode
    // marks the row as updated.
    if (value == null) {
      if (this.columnOrders.containsKey(key)) {
        this.columnOrders.remove(key);
      }
    }
    else {
      this.columnOrders.put(key, value);
    }

    if (this.eventState.isNotifying() && !this.editMode) {
      ((TableState) this.changes).updatedRows.put(key, key);
    }
  }

  @Override
  public boolean isComplete()
  {
    final int colCount = getColumnCount();

    // True when any column has a non-empty getQuestionText.
    for (int ii = 0; ii < colCount; ii++) {
      if (!StringUtils2.isEmpty(getQuestionText(ii))) {
        return true;
      }
    }

    return false;
  }

  @Override
  public int getQuestionCount()
  {
    return this.tableModel.entries.length;
  }

  @Override
  public CellRef getCurrentCell()
  {
    final PreparedReply reply = this.focusedAnswer;

    if (reply == null) {
      return null;
    }

    final Token focusedCell = (Token) this.cellsByKey.get(reply.getKey());

    return (focusedCell != null) ? new CellRef(
        focusedCell.start, focusedCell.end) : null;
  }

  @Override
  public void setTableSorting(final byte column, final boolean ascending)
      throws Exception
  {
    // column must lie between 0 and getColumnCount() - 1.
    if (column < 0) {
      throw new Exception("SortColumnIndex=" + column + " is an invalid negative column index.");
    }

    if (column >= getColumnCount()) {
      throw new Exception("SortColumnIndex=" + column + " does not exist in current table.");
    }

    final ItemIndex state = this.sortModel;

    // With a sort model the sort is applied at once, and included = !ascending marks descending.
    // reordered is only flagged while notifying.
    if (state != null) {
      final String[][] thisIndexMatrix = getAnswerMatrix();

      for (int ii = 0; ii < state.visited.length; ii++) {
        if (ii == column) {
          state.visited[ii] = true;
          state.included[ii] = !ascending;
        }
        else {
          state.visited[ii] = false;
        }
      }

      state.buildOrder(thisIndexMatrix, true);
      state.rebuild(state.sorter.filteredOrder);

      if (this.eventState.isNotifying()) {
        ((TableState) this.changes).reordered = true;
      }

      return;
    }

    // applied once the sort model is created
    this.pendingSortColumn = column;
    this.pendingSortAscending = ascending;
  }

  @Override
  public short getAnswerNumber(final int row, final int col)
      throws PositionException
  {
    return getAnswerId(getRowIndex(row, col));
  }

  @Override
  public boolean isQuestionEnabled(final int row)
  {
    // True when the row has a stored background value.
    return this.columnOrders.containsKey(this.rowKeys[row]);
  }

  @Override
  public int getQuestionIndex(final int row)
  {
    final String key = this.rowKeys[row];

    // The stored value is converted with ColorUtils.toRgb; rows without one give -1.
    if (this.columnOrders.containsKey(key))
    {
      final Integer orderInteger = (Integer) this.columnOrders.get(key);

      return ColorUtils.toRgb(orderInteger);
    }

    return -1;
  }

  @Override
  public boolean isAnswerRequired(final int row, final int col)
      throws PositionException
  {
    return isAnswerRequired(getRowIndex(row, col));
  }

  @Override
  public ItemIndex getItemIndex()
  {
    return this.sortModel;
  }

  @Override
  public void setToggled(final boolean fullScreen)
  {
    // Toggling needs a selected row.
    if (getSelectedRow() == -1)
    {
      throw new IllegalStateException(
          "Cannot toggle view in TableScreen without a selected row");
    }

    // Leaving full screen records either the end of editing, with the row selected again, or the
    // start of editing at the selected row. editMode flips in every case.
    if (!fullScreen) {
      if (this.editMode) {
        ((TableState) this.changes).leaveEditMode();
        ((TableState) this.changes).selectRow(getSelectedRow());
      } else {
        final TableState state = ((TableState) this.changes);
        final int listIndex = getSelectedRow();

        state.editModeChanged = true;
        state.editCancelled = false;
        state.toIndex = listIndex;
      }
    }

    this.editMode = !this.editMode;
  }

  @Override
  public byte getAnswerCategory(final int row, final int col)
      throws PositionException
  {
    return getAnswerCategory(getRowIndex(row, col));
  }

  @Override
  public boolean isQuestionEditable(final int column)
  {
    // Visible columns are editable unless their type is 14.
    return this.tableModel.isVisible(column)
        && (this.tableModel.getType(column) != 14);
  }

  @Override
  public void addAnswer(final PreparedAnswer answer,
                             final boolean isEvent)
  {
    // Reject answers with blank client key
    if (!AnswerTypes.isGroupType(answer.type) &&
        StringUtils2.isEmpty(answer.clientKey))
    {
      // Non-group answers without a client key cannot be placed in a row, so they are reported and
      // not added.
      final AppException appEx = new AppException((short) 389,
      "Missing client key for answer. In table screens, client keys are mandatory and used to group rows. (" +
      answer + ")", null, (byte) 2);

      this.errorHandler.reportException(appEx);
      return;
    }

    super.addAnswer(answer, isEvent);
  }

  @Override
  public boolean acceptsChange(final ChangeEvent match,
    final PreparedAnswer o)
  {
    // List screens accept no changes. Design types and types 14 and 30 are always accepted; other
    // types are accepted only when the value differs.
    if (!this.isListMode)
    {
      if (AnswerTypes.isDesignType(o.type))
      {
        return true;
      }

      final byte type = o.type;

      if ((type != 14) && (type != 30)) {
        return !StringUtils2.equal(o.getValue(), match.getValue());
      }

      return true;
    }

    return false;
  }

  @Override
  public void setAnswerOptions(final String columnKey, final Hashtable selected,
      final Hashtable labels, final Hashtable colors)
  {
    final Table model = this.tableModel;
    boolean out = false;

    // A column with this key must be of type 6, or IllegalArgumentException is thrown. The new
    // entries, with optional labels and Boolean colors, are merged into the existing options,
    // filtered, sorted and stored in a new Answer. Keys that match no model column go to the base
    // class.
    if (model.map.containsKey(columnKey)) {
      final int count = model.entries.length;

      for (int ii = 0; ii < count; ii++) {
        final Answer column = model.entries[ii];

        if (StringUtils2.equal(columnKey, PreparedReply.buildKey(column.answerID, column.clientKey)))
        {
          if (AnswerTypes.getType(column) != 6) {
            throw new IllegalArgumentException();
          }

          final Vector items = new Vector();

          for (Enumeration e = selected.keys(); e.hasMoreElements(); )
          {
            final String key = (String) e.nextElement();
            final String value = (String) selected.get(key);
            final boolean vertical = column.hasIcon;
            String caption = null;

            if ((labels != null) && labels.containsKey(key))
            {
              caption = (String) labels.get(key);
            }

            final boolean isRed = ((colors != null) && colors.containsKey(key))
                ? ((Boolean) colors.get(key)).booleanValue() : false;

            items.add(new AnswerItem(key, value, vertical, caption, isRed));
          }

          final AnswerItem[] scores = column.getAnswerItems();
          final AnswerItem[] list = new AnswerItem[items.size()];

          items.copyInto(list);

          final AnswerItem[] merged = AnswerTypes.filterOptions(AnswerTypes.mergeOptions(scores, list));
          ValueUtils.sortArray(merged, 0, merged.length - 1, null);
          model.entries[ii] = new Answer(column, merged);

          out = true;
          break;
        }
      }
    }

    if (!out) {
      super.setAnswerOptions(columnKey, selected, labels, colors);
    }
  }

  @Override
  public byte getAnswerPriority(final int row, final int col)
      throws PositionException
  {
    return getAnswerPriority(getRowIndex(row, col));
  }

  @Override
  public Point2 getQuestionSize(final int row)
  {
    final PreparedAnswer answer = getAnswerAt(row);
    // Row-level value alignment comes from the row answer, with settings fallbacks and a color
    // that depends on edit mode.
    final byte style1 = ((answer != null) && (answer.subCodeA != null))
        ? answer.subCodeA.byteValue()
        : this.settings.valueVerticalAlignment;

    final byte style2 = ((answer != null) && (answer.iconCode != null))
        ? answer.iconCode.byteValue() : this.settings.valueAlignment;

    final Integer orientation = (answer != null) ? answer.spanCount : null;

    final int borderCode = ValueUtils.resolveOrientation(
      orientation, this.rightToLeft, this.editMode ?
                                    this.styleSource.customOptions.getValueColor() :
                                    this.styleSource.customOptions.getDefaultColor());

    return new Point2(style1, style2, borderCode);
  }

  @Override
  public boolean isFinished()
  {
    // Reports the default descending direction that onEnter found.
    return this.defaultDescending;
  }

  @Override
  public boolean isInitialized()
  {
    // Reports whether onEnter found a sort column position.
    return this.hasSortColumn;
  }

  @Override
  public int getSortColumnId()
  {
    return this.tableAnswerType;
  }

  @Override
  public void addAnswers(final PreparedAnswer[] list)
  {
    // Applies addAnswer's client-key rule to each answer, reports every rejected one, and passes
    // the rest on in their original order.
    final Vector filtered = new Vector();

    for (int ii = 0; ii < list.length; ii++)
    {
      final PreparedAnswer answer = list[ii];

      if (!AnswerTypes.isGroupType(answer.type) &&
        StringUtils2.isEmpty(answer.clientKey))
      { // reject answers with blank client key
        final AppException appEx = new AppException((short) 389,
          "Missing client key for answer. In table screens, " +
          "client keys are mandatory and used to group rows. (" +
          answer + ")", null, (byte) 2);

        this.errorHandler.reportException(appEx);
      }
      else
        filtered.add(answer);
    }

    final PreparedAnswer[] results = new PreparedAnswer[filtered.size()];

    for (int ii = 0; ii < results.length; ii++) {
      results[ii] = (PreparedAnswer) filtered.elementAt(ii);
    }

    super.addAnswers(results);
  }

  @Override
  public void applyReply(final PreparedReply focused)
  {
    if (focused != null) {
      // internal and isMulti come from the event state; they decide whether selection snapshots,
      // deselection and value application take place.
      final boolean internal = this.eventState.isLeavingAssignments();
      final boolean isMulti = this.eventState.isTemporary();

      final String itemKey = focused.getKey();
      final PreparedAnswer registered = this.answerTable.getByName(itemKey);
      // A non-empty reply value means selected.
      final boolean selected = !StringUtils2.isEmpty(focused.getValue());

      if (registered != null)
      {
        final byte type = registered.type;
        final boolean menuModeAnswer = AnswerTypes.isSelectable(type)
                                       || AnswerTypes.isGroupType(type);
        final boolean isFlagged = !registered.isSimple;

        // For a selectable or group answer, a selected non-simple answer replaces the current
        // selection, refreshing and clearing the old one first. Non-list screens remember its key
        // in focusedKey.
        if (menuModeAnswer) {
          if (selected && isFlagged)
          {
            // close existing selection
            if (this.selection != null)
            {
              refreshAnswer(this.selection.answer, false);
              clearSelectionState();
            }

            this.selection = new NavigationAnswer(registered,
              ScreenTypes.isListType(this.questionType) && isMulti);

            if (ScreenTypes.isListType(this.questionType) && internal)
              this.selectionCopy = new NavigationAnswer(registered, false);

            if (!ScreenTypes.isListType(this.questionType)) {
              this.focusedKey = this.selection.key;
            }
          }
          else if (!selected || (selected && !isFlagged))
          {
            // deselect record
            if ((this.selection != null)
                && StringUtils2.equal(this.selection.key, registered.getKey())
                && !internal)
            {
              // Deselection only applies to the current selection, and only outside internal
              // changes; a selectionCopy of the same answer is dropped along with it.
              if ((this.selectionCopy != null)
                  && StringUtils2.equal(this.selectionCopy.key, this.selection.key))
              {
                this.selectionCopy = null;
              }

              clearSelectionState();

              if (!ScreenTypes.isListType(this.questionType)) {
                this.focusedKey = null;
              }
            }
          }
        }

        // Menu answers outside internal changes only get their value applied. Everything else
        // updates the registered answer and its mirror Token, so sorting and filtering see the new
        // value and label.
        if (menuModeAnswer && !internal) {
          AnswerTypes.applyValue(registered,
            registered.answerText, registered.valueCode, registered.type,
            selected);
        }
        else {
          if (type == 37) {
            setRadioSelection(focused, registered);
          }

          // sync mirror table cell
          final Token mirror = (Token) this.cellsByKey.get(focused.getKey());

          if (mirror != null) {
            mirror.value = focused.getValue();
            mirror.label = registered.getAnswerText();
          }

          registered.update(focused);
        }

        // Validation runs for non-menu answers outside internal changes; its message is not used
        // here.
        if (!internal && !menuModeAnswer) {
          AnswerTypes.validate(this.questionType, registered,
            this.controllerState);
        }
      }
    }
  }

  @Override
  public byte getAnswerVariant(final int row, final int col)
      throws PositionException
  {
    return getAnswerVariant(getRowIndex(row, col));
  }

  @Override
  public Point2 getQuestionPosition(final int column)
  {
    // Returns the header label alignment per column, with settings fallbacks and the header color.
    final Answer[] items = this.tableModel.entries;
    final Byte val1 = items[column].labelVerticalAlignment;
    final Byte val2 = items[column].labelAlignment;
    final byte style1 = (val1 != null) ? val1.byteValue() : this.settings.labelVerticalAlignment;
    final byte style2 = (val2 != null) ? val2.byteValue() : this.settings.labelAlignment;

    final Integer orientation = this.tableModel.entries[column].widthCode;
    final int borderCode = ValueUtils.resolveOrientation(
      orientation, true, this.styleSource.customOptions.getHeaderColor());

    return new Point2(style1, style2, borderCode);
  }

  @Override
  public byte getAnswerScope(final int row, final int col)
      throws PositionException
  {
    return getAnswerScope(getRowIndex(row, col));
  }

  @Override
  public int getPageCount()
  {
    // One page per row.
    return this.rows.size();
  }

  /**
   * Returns the row index of the last selected row. Index is 0-based
   * (i.e. first row index is 0); list screens always return -1.
   * @return int
   */
  @Override
  public int getCurrentIndex()
  {
    return ScreenTypes.isListType(this.questionType) ? -1 : this.selectedRow;
  }

  @Override
  public boolean isLocked()
  {
    return this.settings.selectionEnabled;
  }

  @Override
  public String getAnswerTitle(final int row, final int col)
      throws PositionException
  {
    return getAnswerKey(getRowIndex(row, col));
  }

  @Override
  public boolean isAnswerLocked(final int row, final int col)
      throws PositionException
  {
    return isAnswerLocked(getRowIndex(row, col));
  }

  @Override
  public float getAnswerStep(final int row, final int col)
      throws PositionException
  {
    return getAnswerStep(getRowIndex(row, col));
  }

  @Override
  public byte getQuestionState(final int row)
  {
    try
    {
      // Out-of-range rows give 0.
      return this.rowTypes[row];
    }
    catch (final Exception ex)
    {
      return 0;
    }
  }

  @Override
  public byte getAnswerStyle(final int row, final int col)
      throws PositionException
  {
    return getAnswerStyle(getRowIndex(row, col));
  }

  @Override
  public void linkAnswer(final PreparedAnswer answer, final PreparedReply focused)
  {
    // On list screens, group answers reapply their own selected state. Selectable answers keep an
    // existing selection unless a reset is pending, in which case it is cleared; other types are
    // left alone.
    if (this.isListMode) {
      final byte type = answer.type;
      final boolean wasEngaged = answer.isSelected();

      if (AnswerTypes.isGroupType(type))
      {
        AnswerTypes.applyValue(answer, answer.answerText,
            answer.valueCode, answer.type,
            wasEngaged);
      }
      else
      {
        if (!AnswerTypes.isSelectable(type)) {
          return;
        }

        final boolean isScreenSelection = this.resetPending;

        if (!isScreenSelection && wasEngaged)
        {
          AnswerTypes.applyValue(answer, answer.answerText,
              answer.valueCode, answer.type,
              true);
        }
        else if (isScreenSelection)
        {
          // reset any previous selection
          AnswerTypes.applyValue(answer, answer.answerText,
              answer.valueCode, answer.type,
              false);
        }
      }
    }
    else if (AnswerTypes.isSelectable(answer.type)) {
      // On other screens a selectable answer follows the reply's value when there is a reply,
      // keeps an existing selection unless a reset is pending, and is deselected otherwise; other
      // answers just take the reply.
      if (focused != null)
      {
        answer.setSelected(!StringUtils2.isEmpty(focused.getValue()));
      }
      else if (!this.resetPending && answer.isSelected())
      {
        AnswerTypes.applyValue(answer, answer.answerText,
            answer.valueCode, answer.type, true);
      }
      else
      {
        answer.setSelected(false);
      }
    }
    else if (focused != null) {
      answer.update(focused);
    }
  }

  @Override
  public boolean isReady()
  {
    return isLastVisible();
  }

  public boolean supportsBackNavigation()
  {
    // Back navigation and cancel are supported; clear and reset are not.
    return true;
  }

  public boolean supportsClear()
  {
    return false;
  }

  public boolean supportsReset()
  {
    return false;
  }

  public boolean supportsCancel()
  {
    return true;
  }

}
