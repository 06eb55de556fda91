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
  public Object getValue() {
    return readValue();
  }

  @Override
  public short getTypeId() {
    return ItemTypes.LOCATION;
  }

  @Override
  public boolean handleChange(ChangeEvent e, PreparedAnswer answer) {
    // Only the event is used; the prepared answer argument is ignored.
    return applyChange(e);
  }

  @Override
  public String getLabel() {
    // The label is the first answer's text, with keys replaced from keyValues.
    PreparedAnswer[] answers = answerState.answers;
    if (answers.length > 0) {
      String locationText = answers[0].answerText;
      if (!StringUtils2.isBlank(locationText)) {
        return StringUtils2.replaceKeysWithValues(keyValues, locationText);
      }
    }
    // With no answers or blank text, the shared text for "label-location" is used.
    return Texts.instance.get("label-location");
  }
}
