package lorvemex;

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
}
