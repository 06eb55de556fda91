package app.screen3;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.data.ChangeEvent;
import app.manager.ServiceManager;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;

import connection.AbstractConnection;

import lorvemex.Record;

import navigation.CycleState;
import navigation.PreparedAnswer;

/**
 * Takes its value from the stored answer and accepts any answer without checking it.
 */
public class DefaultScreen extends AbstractConnection implements Record
{
	public DefaultScreen(int questionIndex, boolean topMenu, ServiceManager serviceManager, AppConfig appConfig, CycleState formState,
						 Question question, DataAccessManager dam, SynevelQuestionState questionState) {
		super(questionIndex, topMenu, serviceManager, appConfig, formState, question, dam, questionState);
	}

	@Override
	public Object getDefaultObject()
	{
		return getAnswerValue();
	}

	@Override
	public boolean acceptsChange(ChangeEvent changeEvent, PreparedAnswer preparedAnswer)
	{
		// Every change passes validation, so this screen never rejects input.
		return true;
	}
}
