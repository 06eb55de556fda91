/*
 * Adapts the base AnswerManager to a fixed screen that also serves Zone. Flag overrides switch off
 * filtering, restoring, validation and editing, and the Zone getters at the end only delegate to
 * the answer readers above them. The readers find special answers in answerTable by slot: 73 for
 * the caption, 74 for the file answer and 68 for the security image. In back and ok events,
 * applyReply lets an empty reply clear the caption answer instead of updating it. getReplies
 * collects the special answers plus the dirty or locked ones.
 */
package app.survey2;

import app.access.DataAccessManager;
import app.dispatch.AppConfig;
import app.manager.ServiceManager;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.menu.SynevelQuestionState;
import screen.ScreenSearchHelper;
import app.style.EdgeInsets;
import app.style.Point2;
import app.survey.ui.AnswerManager;
import app.util3.StringUtils2;

import lorvemex.Zone;

import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

import java.util.Enumeration;
import java.util.Vector;

public class QuestionnaireController extends AnswerManager implements Zone  
{	
	public QuestionnaireController( int questionId, boolean filterDialog, ServiceManager manager, AppConfig master, 
				CycleState state, Question data, DataAccessManager dataAccessManager, 
				SynevelQuestionState synevel) {
		super(questionId, filterDialog, manager, master, state, data, dataAccessManager, synevel);
	}

	@Override
	public boolean usesStoredAnswers() {
		return true;
	}

	@Override
	public boolean isFilterEnabled() {
		return false;
	}

	@Override
	public boolean restoresAnswers() {
		return false;
	}

  	@Override
  	public boolean hasValidation() {
  	  	return false;
  	}

	@Override
	public void onInit() {		
		// Each init starts by calling the base clearAnswers with both flags set.
		clearAnswers(true, true);
	}
  
  	@Override
  	public boolean isQuestionnaire() {
  		return true;
  	}

	@Override
	public boolean isEditable() {
    	return false;
    }

	@Override
	public void onEnter() {
	}

	@Override
	public void onExit() {
	}

	@Override
	public PreparedReply createReply(Answer answer) {
		return toReply(answer);
	}

	@Override
	public void linkAnswer(PreparedAnswer answer, PreparedReply reply) {
		applyReply(answer, reply);
	}

	@Override
	public PreparedAnswer[][] partitionEntries(Enumeration persistentAnswers) {
		// When changes are dirty, answers are cleared first; the persistent enumeration is then
		// partitioned with a null second argument.
		if (changes.isDirty()) {
			this.clearAnswers(true, true);
		}
		return partitionAnswers(persistentAnswers, null);
	}

	@Override
	public void removeAnswer(short answerId, String value) throws Exception {
		removeAnswer2(answerId, value);
	}

	@Override
	public void applyReply(PreparedReply reply) {
		if (reply != null) {
			// 7: back event
			if (this.eventState.value == 7 || this.eventState.isOkEvent()) {
				// Only an empty reply, with no text and no data, in a back or ok event takes this
				// path. Example: in state 12, a reply with text "" and null data whose answer has
				// value code 73 nulls that answer's text and data.
				if (StringUtils2.isEmpty(reply.getReplyText())) {
					if (StringUtils2.isEmptyArray(reply.data)) {
						PreparedAnswer preparedAnswer = answerTable.getByIdAndName(reply.answerId, reply.getClientKey());
						if (preparedAnswer != null && preparedAnswer.valueCode == 73) {
							// an empty reply clears the attachment of the caption answer
							preparedAnswer.replyText = null;
							preparedAnswer.data = null;
						}
						// Returns here even when no matching slot-73 answer is found, so an empty
						// reply never reaches updateReply in these events.
						return;
					}
				}
			} 
		} 
		// Every other case, a null reply included, goes to updateReply.
		updateReply(reply);
	}

	@Override
	public void setAnswers(Answer[] answers) {
		addAnswers(answers);
	}

	/**Returns the text of the answer with value code 73*/
	@Override
	public String getCaption() {
		// Expects a slot-73 answer to be present, as do getCaptionKey, getCaptionData and
		// getCaptionId.
		return answerTable.findBySlot((byte) 73).getReplyText();
	}

	@Override
	public String getCaptionKey(){
		return answerTable.findBySlot((byte) 73).clientKey;
	}
  
	/**Returns the data of the answer with value code 73*/
	@Override
	public byte[] getCaptionData() {		
		return answerTable.findBySlot((byte) 73).data;
	}
  
	@Override
	public byte[] getSecurityImage() {
		PreparedAnswer securityVolatile = answerTable.findBySlot((byte) 68);
		if (securityVolatile == null) {
			return null;
		}
		byte[] imgData = securityVolatile.data;
		if (StringUtils2.isEmptyArray(imgData)) {
			// Without image data this falls back to an icon, with the icon code offset by 228, so
			// code 5 fetches icon 233; with no icon code the result is null.
			imgData = securityVolatile.iconCode == null ? null : styleSource.getIconData((short) (securityVolatile.iconCode.byteValue() + 228));
		}
		return imgData;
	}

	/**Returns the id of the answer with value code 73*/
	@Override
	public short getCaptionId() {
		return answerTable.findBySlot((byte) 73).answerId;
	} 

	@Override
	public Point2 getWatermark(){
		// Combines the value hint font style and size from syncHelper with custom option 45.
		return new Point2(services.syncHelper.valueHintFontStyle, services.syncHelper.valueHintFontSize, styleSource.customOptions.getValue(45));
	}

	/**Returns the id of the answer with value code 74, or -1 if there is none*/
	@Override
	public short getFileAnswerId() {
		PreparedReply fileVolatile = answerTable.findBySlot((byte) 74);
		return fileVolatile != null ? fileVolatile.answerId : -1;
	}

	@Override
	public String getFileClientKey() {
		PreparedReply fileVolatile = answerTable.findBySlot((byte) 74);
		// Null when there is no slot-74 answer, matching the -1 from getFileAnswerId.
		return fileVolatile != null  ? fileVolatile.clientKey : null;
	}

	@Override
	public int getPrimaryStyle() {
		return services.syncHelper.signatureStrokeWidth;
	}
  
	@Override
  	public int getSecondaryStyle() {
  		return  styleSource.customOptions.getColor();
  	}
	
	@Override
	public int getAccentColor() {
		return styleSource.customOptions.getValue(65);
	}
	  
	@Override
	public int getTextColor() {
		return styleSource.customOptions.getValue(46);
	}
	  
	@Override
	public boolean isCaptionSimple() {
		PreparedAnswer answer = answerTable.findBySlot((byte) 73);
		// A missing slot-73 answer counts as not simple.
		return answer == null ? false : answer.isSimple;
	}
	
	@Override
	public boolean hasFileAnswer() {
		return answerTable.findBySlot((byte) 74) != null;
	}
	
	@Override
	public EdgeInsets getEdgeInsets() {
		return ScreenSearchHelper.resolveInsetsFromStyle(answerTable.findBySlot((byte) 73), services.syncHelper);	
	}

	/**Returns the answers with value code 73 or 74 and all dirty or locked answers*/
	@Override
	public PreparedReply[] getReplies() {
		final Vector replies = new Vector();
		for (PreparedAnswer answer : this.answerTable.toArray()) {
	
			// The two branches exclude each other, so each answer is added at most once, in
			// answerTable order.
			if (answer.valueCode == 73 ||
					answer.valueCode == 74) {
	
				replies.add(answer);
			} else if (answer.isDirty || answer.isLocked) {
				replies.add(answer);
			}
		}
	
		// Copied into a typed array sized to the matches; an empty table gives a zero-length
		// array.
		final PreparedReply[] list = new PreparedReply[replies.size()];
		replies.copyInto(list);
		return list;
	}

	@Override
	public String getAnswerLabel(int index) {
		return getAnswerCaption(index);
	} 

	@Override
	public PreparedAnswer findNewestAnswer() {
		return getFirstAnswer();
	}

	// ---- the signature screen's reads (lorvemex.Zone) ----

	/** The answer's hint (of the caption answer), shown in the empty drawing area. */
	@Override
	public String getPromptText() {
		return ScreenSearchHelper.getNonEmptyText(answerTable.findBySlot((byte) 73), answersByKey);
	}

	/** A signature needs at least two points: one dot is no signature. */
	@Override
	public int getMinPoints() {
		return 2;
	}

	/** A stroke count below one pixel of drawing counts as no signature. */
	@Override
	public int getMinPixelCount() {
		return 1;
	}

	@Override
	public int getColumnCount() {
		// The Zone getters below only rename: columns give the stroke width, height and width give
		// custom options 65 and 46, and the start and end indexes give the caption and file answer
		// ids.
		return getPrimaryStyle();
	}

	@Override
	public int getRowCount() {
		return getCount();
	}

	@Override
	public int getHeight() {
		return getAccentColor();
	}

	@Override
	public int getWidth() {
		return getTextColor();
	}

	@Override
	public short getStartIndex() {
		return getCaptionId();
	}

	@Override
	public short getEndIndex() {
		// This is -1 when there is no slot-74 answer.
		return getFileAnswerId();
	}

	@Override
	public String getHeader() {
		return getCaptionKey();
	}

	@Override
	public String getFooter() {
		return getFileClientKey();
	}

	@Override
	public String getLabel(int panelId) {
		return getAnswerLabel(panelId);
	}

	@Override
	public EdgeInsets getMargin() {
		return getEdgeInsets();
	}

	/** The drawing area takes the strokes: the screen does not scroll under them. */
	@Override
	public boolean isScrollable() {
		return false;
	}

	@Override
	public boolean isVisible() {
		// Always true, since isQuestionnaire is fixed to true.
		return isQuestionnaire();
	}

	@Override
	public boolean isFlagged() {
		// False when there is no slot-73 answer.
		return isCaptionSimple();
	}

	@Override
	public byte[] getIconData() {
		// Null when slot 68 is missing or has neither data nor an icon code.
		return getSecurityImage();
	}

	@Override
	public byte[] getImageData() {
		return getCaptionData();
	}
}
