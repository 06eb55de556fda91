package app.velrora;

import formdata.MapDataSource;

import app.manager.ServiceManager;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.masterdata.Answer;
import app.masterdata.Question;

import navigation.CycleState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;

import app.util3.StringUtils2;

import app.menu.SynevelQuestionState;

import app.core.AppContext;
import app.core.ArchiveStore;
import app.core.Translator;

import app.dispatch.AppConfig;

import app.access.DataAccessManager;

import app.error.AppException;

import survey.validation.AnswerValidator;

import app.files3.ExternalStorage;

import app.filepath.PathResolver;

import app.survey.ui.AnswerManager;

public class VelroraScreen extends AnswerManager implements MapDataSource {

	// maximum number of objects per question
	private static final int MAX_OBJ = 5;

	public Vector objects = new Vector();
	public Byte triggerMode = null;

	public VelroraScreen(int validationMode, boolean ownAnswersOnly,
			ServiceManager ruleEdit, AppConfig viewEngine, CycleState history,
			Question quest, DataAccessManager con,
			SynevelQuestionState scentState) {
		super(validationMode, ownAnswersOnly, ruleEdit, viewEngine, history,
				quest, con, scentState);
	};

	public void onInit() {
		clearAnswers(true, true);
	}

	public PreparedReply createReply(Answer req) throws Exception {
		return new PreparedReply(req.answerID, req.clientKey,
				req.predefinedValue, null);
	}

	/**
	 * Rebuilds objects from scratch and keeps at most MAX_OBJ answers in partition 1; rejected
	 * answers are reported and dropped, partitions 0 and 2 pass through unchanged.
	 */
	public PreparedAnswer[][] partitionEntries(Enumeration res) {
		objects.clear();
		Hashtable existingTrigger = new Hashtable();
		Hashtable existingContent = new Hashtable();

		// Partition the answers; index 1 holds the answers checked below
		PreparedAnswer[][] index = partitionAnswers(res, null);
		PreparedAnswer[] transformed = index[1];
		int size = transformed.length;

		Vector selected = new Vector();
		for (int i = 0; i < size; i++) {
			// Stops once five answers are accepted, so later answers are never examined even if
			// earlier ones were rejected.
			if (selected.size() == MAX_OBJ) {
				AppException e = new AppException(
						(short) 278,
						"The VelroraScreen currently supports a maximum of 5 VelroraObjects per question.",
						null, (byte) 2);
				errorHandler.reportException(e);
				break;
			}

			PreparedAnswer pa = transformed[i];
			byte valueCode = pa.valueCode;

			// 1. Answer validation
			// decode the two fields
			String fStr = StringUtils2.translate(answersByKey, pa.answerText);	// answerText = trigger
			String sStr = StringUtils2.translate(answersByKey, pa
					.getReplyText());	// fileUrl, scale and unique id separated by the currency sign
			
			String invalidAnswer = AnswerValidator
					.validateAnswerConstraint(questionType, valueCode, fStr,
							sStr, null, false, false, true);

			// 2. Validation result
			if (invalidAnswer != null) {
				// reportError code 2
				AppException e = new AppException(
						(short) 278,
						"The answer with answerId="
								+ pa.answerId
								+ ", clientKey="
								+ pa.clientKey
								+ " does not define a valid VelroraObject error="
								+ invalidAnswer, null, (byte) 2);
				errorHandler.reportException(e);
			} else {
				// Parse provided string a decoratedPATH or a simple file name
				boolean v = fStr.contains(":");
				if ( !v ) {
					try {
						// On failure fStr keeps its unresolved value and processing continues, so
						// the existence check below reports it.
						fStr = resolveFilePath(fStr);
					} catch ( Exception enue ) {
						// reportError code 2
						AppException e = new AppException(
								(short) 278,
								"Error on parsing the provided replacement document link ("+fStr+") Question: "+question.number,
								null, (byte) 2);
						errorHandler.reportException(e);
					}
				}
				// split the aggregated field
				String[] parts = StringUtils2.split(sStr, "\u00a4");
				String url = parts[0];
				
				// image or video
				if (valueCode == 55 || valueCode == 57 ) {
					try {
						url = resolveFilePath(parts[0]);
					} catch ( Exception enue ) {
						// reportError code 2
						AppException e = new AppException(
								(short) 278,
								"Error on parsing the provided replacement document link ("+parts[0]+")",
								null, (byte) 2);
						errorHandler.reportException(e);
					}
				}
				
				String sizeStr = parts[1];
				String uniqueId = parts[2];

				// Reject an answer with an already used trigger
				if (existingTrigger.containsKey(fStr)) {
					// reportError code 2
					AppException e = new AppException(
							(short) 278,
							"There is already an answer with triggerValue="
									+ fStr
									+ ". The answer (answerId= "
									+ pa.answerId
									+ ", clientKey="
									+ pa.clientKey
									+ ") is filtered out.", null,
							(byte) 2);
					errorHandler.reportException(e);
				}
				// Reject an answer with an already used unique ID
				else if (existingContent.containsKey(uniqueId)) {
					// reportError code 2
					AppException e = new AppException(
							(short) 278,
							"There is already an answer with replacement id="
									+ uniqueId
									+ ". The answer (answerId= "
									+ pa.answerId
									+ ", clientKey="
									+ pa.clientKey
									+ ") is filtered out.", null,
							(byte) 2);
					errorHandler.reportException(e);
				}
				else {
					// Create trigger
					TriggerObject trigger = new TriggerObject(valueCode, fStr, url,
							Double.valueOf(sizeStr).doubleValue(), Integer.valueOf(uniqueId)
							.intValue());

					// 3. Content validation
					AppContext c = (AppContext) this.services.spiFactory;
					// validation: check if file exists
					boolean success = false;
					Exception checkError = null;
					if ( !v ) {
						// Trigger image file
						try {
							success = c.checker.fileExists(fStr);
						} catch (Exception e1) {
							checkError = e1;
						}
						// reportError code 2
						if (!success) {
							AppException e = new AppException(
									(short) 278,
									"The trigger image file (" + fStr
											+ ") for the answer with answerId="
											+ pa.answerId + ", clientKey="
											+ pa.clientKey
											+ " does not exist, answer is filtered out.",
									checkError, (byte) 2);
							errorHandler.reportException(e);
							// Skipping here leaves the trigger and id unregistered, so a later
							// answer may still use them.
							continue;
						}
					}
					// Check if the video / image is fine
					if ( trigger.type == 57 || trigger.type == 55 ) {
						success = false;
						checkError = null;
						try {
							// the file path was resolved above
							success = c.checker.fileExists(trigger.content);
						} catch (Exception e1) {
							checkError = e1;
						}
						if (!success) {
							AppException e = new AppException(
									(short) 278,
									"The replacement media file (" + trigger.content
											+ ") for the answer with answerId="
											+ pa.answerId + ", clientKey="
											+ pa.clientKey
											+ " does not exist, answer is filtered out.",
									checkError, (byte) 2);
							errorHandler.reportException(e);
							continue;
						}
					}
					// Check if it only contains the same mode
					byte mode = v ? (byte) 0 : (byte) 1;
					// triggerMode is not reset by parseAnswers, so a mode set by an earlier call
					// still applies.
					if (triggerMode == null) {
						triggerMode = new Byte(mode);
					}
					else if (mode != triggerMode.byteValue()) {
						// reportError code 2
						String modeS = triggerMode.byteValue() == 0 ? "LOCATION_TRIGGER"
								: "IMAGE_TRIGGER";
						AppException e = new AppException(
								(short) 278,
								"The first answer defined the VelroraScreen to be used in mode "
										+ modeS
										+ ". The answer with answerId="
										+ pa.answerId
										+ ", clientKey="
										+ pa.clientKey
										+ " is not of this type and is filtered out.",
								null, (byte) 2);
						errorHandler.reportException(e);
						continue;
					}

					// Validation has been successful so add trigger to the datasource
					objects.add(trigger);
					selected.add(pa);
					// remember trigger and unique ID to reject duplicates
					existingTrigger.put(fStr, fStr);
					existingContent.put(uniqueId, uniqueId);
				}

			}
		}
		
		// step 3: Check if there are still any answers left, else it shouldn't be possible to execute this question
		if (selected.size() == 0) {
			// reportError code 2
			AppException e = new AppException(
					(short) 278,
					"VelroraScreen cannot be executed. At least one valid VelroraObject is required.",
					null, (byte) 2);
			errorHandler.reportException(e);
		}

		transformed = PreparedAnswer.toArray(selected);

		PreparedAnswer[][] rVal = new PreparedAnswer[3][];
		// keep the first partition as it was
		rVal[0] = index[0];
		rVal[1] = transformed;
		// keep the last partition as it was
		rVal[2] = index[2];
		return rVal;
	}

	public void removeAnswer(short position, String message) throws Exception {
		removeAnswer2(position, message);
	}
	
	/**
	 * Only the first placeholder key found in the path triggers resolution; a path containing none
	 * is returned unchanged.
	 */
	public final String resolveFilePath(String path) throws Exception {
		Enumeration e = services.syncHelper.getCustomOptionMap().keys();
		boolean hasNext = e.hasMoreElements();
		while ( hasNext ) {
			String key = (String)e.nextElement();
			
			if ( path.contains(key)) {
				// resolve values for placeholders
				String separator = File.separator;
				String extRoot = ExternalStorage.getExternalRoot();

				// remove existing known protocol if matches exists
				path = StringUtils2.replace(path,"file://", "");
				path = StringUtils2.replace(path,"file:/", "");
				path = StringUtils2.replace(path,"file:", "");
				// normalize the path
				path = PathResolver.normalizePath(path, separator);

				// add the separator to the beginning as required by the resolver
				path = path.startsWith(separator) ? path : separator + path;

				// resolve placeholders if exists
				path = PathResolver.resolvePath(path, extRoot, services.syncHelper.getCustomOptionMap(), separator);
				// first place holder found break
				break;
			}
			hasNext = e.hasMoreElements();
		}
		return path;
	}
	

	public void onEnter() {

	}

	public void onExit() {

	}

	public PreparedReply[] getReplies() {
		return new PreparedReply[0];
	}

	public boolean allowsBack() {
		return false;
	}

	public boolean isInteractive() {
		return true;
	}

	public boolean requiresNetwork() {
		return false;
	}

	public boolean supportsAudio() {
		return false;
	}

	public boolean supportsZoom() {
		return false;
	}

	public boolean isTimed() {
		return false;
	}

	public String getDescription() {
		// Shows the dedicated message only when no trigger was accepted and the screen is
		// supported.
		if (objects.size() == 0 && enabled) {
			Translator r = ((AppContext) this.services.spiFactory).strings;
			return r.getText("screen-velrora-no-valid-objects");
		} else {
			return super.getDescription();
		}

	}

	public void setAnswers(Answer[] allAnswers) {
		addAnswers(allAnswers);
	}

	public void applyReply(PreparedReply o) {
		updateReply(o);
	}

	public void linkAnswer(PreparedAnswer a, PreparedReply currentReply) {
		applyReply(a, currentReply);
	}

	public PreparedAnswer findNewestAnswer() {
		return getFirstAnswer();
	}

}
