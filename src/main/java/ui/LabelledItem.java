package ui;

import connection.AbstractConnection;

import lorvemex.Answer;

import app.manager.ServiceManager;

import app.dispatch.AppConfig;

import app.masterdata.Question;

import app.access.DataAccessManager;

import app.menu.SynevelQuestionState;

import app.util3.StringUtils2;

import navigation.CycleState;

import navigation.PreparedAnswer;

import app.data.ChangeEvent;

import app.client.ClientProxy;

import app.style.EdgeInsets;

import app.style.Point2;

/**
 * Question item of type LOCATION that stores its answer through AbstractConnection.
 */
public class LabelledItem extends AbstractConnection implements Answer {

  public LabelledItem(int step,
      boolean debug,
      ServiceManager serviceManager,
      AppConfig appConfig,
      CycleState activityState,
      Question question,
      DataAccessManager dataAccessManager,
      SynevelQuestionState answerStorage) {
    super(step, debug, serviceManager, appConfig, activityState, question, dataAccessManager, answerStorage);
  }

  @Override
  public Object getDefaultObject() {
    return getAnswerValue();
  }

  /** The location question type (ScreenBase.create). */
  public short getTypeId() {
    return 20;
  }

  @Override
  public boolean acceptsChange(ChangeEvent e, PreparedAnswer answer) {
    // Only the event is used; the prepared answer argument is ignored.
    return isNotSameType(e);
  }

  @Override
  public String getLabel() {
    // The label is the first answer's text, with keys replaced from keyValues.
    PreparedAnswer[] answers = answerTable.sortedEntries();
    if (answers.length > 0) {
      String locationText = answers[0].answerText;
      if (!StringUtils2.isBlank(locationText)) {
        return StringUtils2.replaceKeysWithValues(answersByKey, locationText);
      }
    }
    // With no answers or blank text, the shared text for "label-location" is used.
    return ClientProxy.getInstance().helper.getText("label-location");
  }

  // The location screen (app.screen2.CaptureLocationScreenView) reads the question through its
  // first answer: the label above the coordinates, the stored "lat:lon" reply and its styles.

  @Override
  public String getText() {
    return getLabel();
  }

  @Override
  public String getLocation() {
    return getAnswerValueText(0);
  }

  /** The client key of the answer that the captured location is sent under. */
  @Override
  public String getName() {
    return getDescription3();
  }

  /** A locked answer shows its location but takes no new one. */
  @Override
  public boolean isEditable() {
    return !hasFirstFlag();
  }

  @Override
  public Point2 getTitleStyle() {
    return getFirstLabel();
  }

  @Override
  public Point2 getCoordinatesStyle() {
    return getFirstObject();
  }

  @Override
  public byte getTitleGravity() {
    return getAlignment();
  }

  @Override
  public byte getCoordinatesGravity() {
    return getAlignment();
  }

  /** The seconds the screen waits for a position before it sends the question on. */
  @Override
  public short getTimeoutSeconds() {
    return (short) getTimeout();
  }

  @Override
  public EdgeInsets getMargins() {
    return getFirstValue();
  }

  @Override
  public EdgeInsets getPadding() {
    return getFirstDefault();
  }

  // The same values under the answer element's own names.

  /** The question's type, which is also the type of the screen that shows it. */
  @Override
  public byte getType() {
    return questionType;
  }

  @Override
  public byte getMode() {
    return getTitleGravity();
  }

  @Override
  public byte getKind() {
    return getCoordinatesGravity();
  }

  @Override
  public short getSequence() {
    return getTimeoutSeconds();
  }

  @Override
  public Point2 getPosition() {
    return getTitleStyle();
  }

  @Override
  public EdgeInsets getMargin() {
    return getMargins();
  }

  @Override
  public boolean isVisible() {
    return true;
  }
}
