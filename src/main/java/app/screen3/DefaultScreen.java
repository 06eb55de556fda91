/*
 * A question screen connection that also serves as a Record. Every Record getter forwards to an
 * inherited accessor, mostly those reading the first answer, and every change event is accepted.
 */
package app.screen3;

import android.graphics.Bitmap;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.data.ChangeEvent;
import app.manager.ServiceManager;
import app.style.EdgeInsets;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;

import connection.AbstractConnection;

import lorvemex.Record;

import navigation.CycleState;
import navigation.PreparedAnswer;

public class DefaultScreen extends AbstractConnection implements Record
{
	public DefaultScreen(int questionIndex, boolean topMenu, ServiceManager serviceManager, AppConfig appConfig, CycleState formState,
						 Question question, DataAccessManager dam, SynevelQuestionState questionState) {
		super(questionIndex, topMenu, serviceManager, appConfig, formState, question, dam, questionState);
	}

	@Override
	public Object getDefaultObject()
	{
		// The default object is the answer value, which getContent also returns.
		return getAnswerValue();
	}

	@Override
	public boolean acceptsChange(ChangeEvent changeEvent, PreparedAnswer preparedAnswer)
	{
		// Accepts every change, whatever the event or prepared answer.
		return true;
	}

	// Record, as the image view (CaptureImageScreenView) reads it: the first answer's readers.
	@Override public byte getType() { return questionType; }
	/** 10 takes a picture, 33 chooses one. */
	@Override public byte getMode() { return questionType; }
	/**
	 * Raw data, stored image and target id all return the same first-answer bytes.
	 */
	@Override public byte[] getRawData() { return getFirstBytes(); }
	@Override public String getValueText() { return getFirstString(); }
	@Override public EdgeInsets getMargin() { return getFirstExtra(); }
	@Override public Object getContent() { return getDefaultObject(); }
	/**
	 * The answer key and the name are the same description.
	 */
	@Override public String getAnswerKey() { return getDescription3(); }
	@Override public String getName() { return getDescription3(); }
	@Override public byte getCode() { return getEventType(); }
	/**
	 * Throws ClassCastException when the default value is not a Bitmap. A null value passes
	 * through.
	 */
	@Override public Bitmap getImage() { return (Bitmap) getDefaultValue2(); }
	@Override public String getImagePath() { return getFirstPath(); }
	/** Option 1 asks for the system camera app, option 3 is the orientation. */
	@Override public Object getOption(int index) { return getProperty(index); }
	@Override public byte[] getStoredImage() { return getFirstBytes(); }
	/**
	 * The stored image path and the image path are both the first answer's path.
	 */
	@Override public String getStoredImagePath() { return getFirstPath(); }
	@Override public byte[] getTargetId() { return getFirstBytes(); }
}
