/*
 * Replays forward navigation over a fixed array of screens, storing one reply per screen and
 * working out in which cycle state navigation continues. In mode 0 a screen's next question number
 * comes from the question's restrictions; otherwise it comes from the screen itself. A question
 * with a parameter mask adds a child cycle whose masked parameter slots carry the reply value.
 * Each reply is written to the cycle's reply cache, numbered from counters that advance per
 * screen. The next question then sets currentSnapshot, lastRevision and transitionPending. Outside
 * mode 0 the pass stops at the first masked question or cycle change.
 */
package app.menu;

import app.access.DataAccessManager;
import app.core.AppContext;
import crypto.BlockCipher;
import app.dataaccess.SynevelMelRunner;
import app.error.AppException;
import app.masterdata.Answer;
import app.masterdata.Question;
import app.masterdata.QuestionRestriction;
import app.masterdata.Reply;
import app.masterdata.ReplyItem;
import app.questionstate.ScreenBase;
import cipher.ActionResolver;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Vector;
import navigation.CycleState;
import navigation.SynevelState;
import navigation.PreparedAnswer;
import navigation.PreparedReply;
import navigation.PreparedReplyTable;
import navigation.ReplyCache;

/**
 * This state resumes forward navigation over the given screens.  For each screen it
 * stores the reply of the question and determines the cycle state from which
 * navigation continues.
*/

public abstract class SynevelTransitionForwardResumeState extends AbstractSynevelState
{
	/** Starts at {@link navigation.SynevelState#qCountAbs SynevelState.qCountAbs}; counted up for each stored reply. */
	public short lastVersion;
	/** Starts at {@link navigation.SynevelState#qCountNorm SynevelState.qCountNorm}; counted up for each stored reply. */
	public short lastSequence;
	/** Starts at {@link navigation.SynevelState#prevQuestionNum SynevelState.prevQuestionNum}. */
	public short lastRevision;
	/** The cycle state from which this resumption begins. */
	public final CycleState baseSnapshot;
	/** The cycle state in which navigation continues. */
	public CycleState currentSnapshot;

	/** Indicates whether a transition remains pending in the base cycle state. */
	public boolean transitionPending;
	/** Holds the next question number determined in the current pass. */
	public short currentQueueNumber;
	/**
	 * The screens are handled in array order; each supplies the question, its MEL runner and the
	 * replies to store.
	 */
	public final ScreenBase[] queryTables;
	/**
	 * Mode 0 evaluates restrictions and exit scripts and continues across cycle changes; any other
	 * value follows each screen's plain successor.
	 */
	public final byte synevelMode;
	
	
	public SynevelTransitionForwardResumeState(SynevelState questionHandler, ScreenBase[] qTables, byte mode)
	{
		super(questionHandler);
		
		// lastVersion and lastSequence number each stored Reply and advance once per screen, so
		// screen i uses the starting values plus i.
		lastVersion = questionHandler.qCountAbs;
		lastSequence = questionHandler.qCountNorm;
		lastRevision = questionHandler.prevQuestionNum;
			
		baseSnapshot = questionHandler.cycleState;

		currentSnapshot = null;
		transitionPending = false;
		currentQueueNumber = 0;
			
		queryTables = qTables;
		synevelMode = mode;
	}
	
	
	@Override
	public Boolean isVisible(){ return Boolean.TRUE; }
	@Override
	public Boolean getLockRequest(){ return null; }
	
	/**
	* Resumes the forward transitions over the screens of {@link #queryTables queryTables}.
	*/
	public void resumeForwardTransitions()
	{
		boolean showAll;
		int questionsCount = queryTables.length;
		
		if (synevelMode == 0)
		{
			showAll = true;                    
		}
		else
		{
			showAll = false;
		}
		
		for (int i = 0; i < questionsCount; ++i)
		{
			ScreenBase qTable = queryTables[i];

			Answer answerCache = qTable.findNextQuestion();
			
			Question questionObj = qTable.question;
			SynevelMelRunner mel = qTable.scriptRunner;
			
			short questionNumber = answerCache.nextQuestionNo;
				
			if (!showAll)
			{
				// No restriction is evaluated here, and a masked question returns before its reply
				// is stored, so parameterBuilder stays at baseSnapshot in this mode.
				currentQueueNumber = questionNumber;
					
				// A question with a parameter mask ends the resumption.
				if (questionObj.getBitMask() != 0L)
				{
					return;
				}
			}
			else
			{
				short nextNumber = questionNumber;
				
				QuestionRestriction[] followMask = mel.question.getRestrictions();
				if (followMask != null)
				{
					// The sort fixes the order in which restrictions are tried, and so which one
					// wins when several match.
					ValueUtils.sortArray(followMask, 0, followMask.length - 1, null);

					int maskCount = followMask.length;
					for (int setIndex = 0; setIndex < maskCount; ++setIndex)
					{
						QuestionRestriction setEntry = followMask[setIndex];

						byte[] setCond = setEntry.cond;
						
						try
						{
							boolean matched;
							try
							{
								matched = mel.evaluateCondition(setCond);
							}
							catch (Exception exn)
							{
								int messageID = mel.runtime.getSynevel().muid;
								Integer typeCode = new Integer(messageID);
								String diagnostics = StringUtils2.decodeText(setCond);
								throw new AppException((short) 365,
									diagnostics, exn, (byte)2, typeCode);
							}
							
							if (!matched)
								continue;
							
							byte[] setScript = setEntry.expr;
							short targetNumber;
							
							try
							{
								mel.runScript(setScript);
								targetNumber = setEntry.nqid;
							}
							catch (Exception exn)
							{
								int messageID = mel.runtime.getSynevel().muid;
								Integer typeCode = new Integer(messageID);
								String diagnostics = StringUtils2.decodeText(setScript);
								throw new AppException((short) 366,
									diagnostics, exn, (byte)2, typeCode);
							}
							
							// The first matching restriction decides; -2 keeps the question's own successor.
							if (targetNumber != -2)
								nextNumber = targetNumber;
							break;
						}
						catch (Exception exn)
						{
							mel.errorHandler.reportException(
								new AppException((short) 364, new StringBuilder("m=")
								.append(mel.runtime)
								.append("q=").append(mel.question)
								.append("; i=").append(setIndex)
								.append("; newQNum=").append(questionNumber).toString(), exn, (byte)2,
							new Integer(mel.runtime.muid)));
						}
					}    
				}

				currentQueueNumber = nextNumber;
			}
			
			// Each screen starts again from baseSnapshot, so cycles made for earlier screens are
			// not stacked on one another.
			CycleState parameterBuilder = baseSnapshot;

			PreparedReplyTable paramTable = qTable.buildSnapshot();
			long questionMask = questionObj.getBitMask();
			if (questionMask != 0)
			{
				String replyParam = null;
				byte replyType = questionObj.patternType;

				// A failing parameter expression is reported and leaves the parameter empty.
				switch (replyType)
				{
				case 0:
					replyParam = String.valueOf(answerCache.answerID);
					break;
						
				case 1:
					replyParam = Long.toString(System.currentTimeMillis());
					break;
					
				case 4:
					replyParam = paramTable.firstReplyText();
					break;
					
				case 3:
					{
						replyParam = "";
							
						byte[] praseText = mel.question.pexpBytes;
						try
						{
							if (SynevelMelRunner.isPresent(praseText))
								replyParam = mel.evaluateText(praseText);
						}
						catch (Exception exn)
						{
							mel.errorHandler.reportException(new AppException(
								(short) 362, mel.runtime + "/" + mel.question,
								exn, (byte)2, new Integer(mel.runtime.muid)));
						}
					}
					break;

				default:
					replyParam = "";
					break;
				} // end switch (replyType)
				
				short errorQuestionNum = lastRevision;
				short errorAnswerID =
					lastSequence;
				
				byte[] finalValue;
				// Type 0 values are only encoded; every other type goes through the data access
				// manager's cipher, with a key derived from its base key.
				if (replyType == 0)
					finalValue = StringUtils2.encodeText(replyParam);
				else
				{
					DataAccessManager runCtx = dataAccessManager;
					byte[] mainKey = StringUtils2.deriveKeyBytes(runCtx.key,
						(byte) 112);

					finalValue = runCtx.cipher.decryptFromString(replyParam, mainKey);
				}
					
				{
					short qId = questionObj.number;

					Objects.requireNonNull(parameterBuilder);
					
					// The parameter values of the current cycle, with the reply in each bit of the mask.
					byte[][] parameterList = new byte[64][];

					// Example: a question mask of 5 (bits 0 and 2) puts the reply value in slots 0
					// and 2 and copies the other 62 from the base cycle.
					long bitcode = 1L;
					for (int j = 0; j < 64; ++j, bitcode <<= 1)
					{
						if ((bitcode & questionMask) != 0)
							parameterList[j] = finalValue;
						else
							parameterList[j] = parameterBuilder.paramValues[j];
					}

					{
						CycleState outgoingCycle = parameterBuilder;
						CycleState nextCycle;

						try
						{
							long combinedMask = parameterBuilder.paramMask | questionMask;
							// A child matching the combined mask and values is reused through a
							// copy; otherwise a new child records the question, lastRevision and
							// lastSequence.
							CycleState existing = parameterBuilder.findChild(combinedMask, parameterList);
							if (existing != null)
							{
								nextCycle = new CycleState(existing, existing.parent, parameterBuilder.context);
							}
							else
							{
								nextCycle = new CycleState(parameterBuilder.store, qId, errorQuestionNum,
									errorAnswerID, parameterBuilder, parameterList, combinedMask,
									parameterBuilder.context);
							}
						}
						catch (Exception exn) 
						{
							throw new AppException((short) 230,
								outgoingCycle.toString() + "/" + qId
								+ "/" + errorQuestionNum + "/" + questionMask
								+ "/", exn, (byte)3,
								new Integer(outgoingCycle.store.getSynevel().muid));
						}
					
						// The reply below is stored in this child's cache, not in the base
						// cycle's.
						parameterBuilder.workingChild = nextCycle;
						parameterBuilder = nextCycle;
					}
				}
			}
			
			if (debugMode && !showAll)
			{
				if (parameterBuilder != baseSnapshot)
				{
					throw new IllegalStateException();
				}
			}
			
			// In mode 0 the question's exit script runs before the reply is stored; its failure is
			// reported, not thrown.
			if (showAll)
			{
				qTable.eventState.value = 14;
				
				byte[] exitScript = mel.question.loeBytes;
				if (SynevelMelRunner.isPresent(exitScript))
				{
					try
					{
						mel.runScript(exitScript);
					}
					catch (Exception exn)
					{
						mel.errorHandler.reportException(new AppException(
							(short) 361, mel.runtime + "/" + mel.question,
							exn, (byte)2, new Integer(mel.runtime.muid)));
					}
				}
			}
		
			qTable.eventState.value = 30;

			short synevelNum = currentQueueNumber;
			short prevQuestionNum = lastRevision;
			short qCount = lastVersion;
			short qCountNorm = lastSequence;
			PreparedReplyTable snapshotTable = qTable.buildSnapshot();
			
			try
			{
				Objects.requireNonNull(cacheManager);
				Date transactionStamp = new Date();

				short qNumber = questionObj.number;

				Vector questionReplies = new Vector();

				DataAccessManager runCtx = dataAccessManager;
				runCtx.ensureLoaded(false);
				
				// The IV index is qCount as two big-endian bytes; for example, qCount 258 gives
				// {1, 2}.
				byte[] qCodeIndex = { (byte)(qCount >> 8),
					(byte)(qCount >> 0) };
				byte[] qIv = StringUtils2.deriveIv(runCtx.key,
					questionObj.key, qCodeIndex);
				
				for (Enumeration replyEnum = snapshotTable
						.replies.elements();
					 replyEnum.hasMoreElements(); )
				{
					PreparedReply prepReply = (PreparedReply)replyEnum.nextElement();
					// A prepared reply whose answer ID the question lacks is skipped; hidden
					// replies keep their raw data, and a PreparedAnswer with valueCode 7 gets
					// empty text.
					Answer answerObj = questionObj.getAnswer(
						prepReply.answerId);
					if (answerObj != null)
					{
						String answerText = (prepReply instanceof PreparedAnswer
							&& ((PreparedAnswer)prepReply).valueCode == 7)
							? ""
							: StringUtils2.describeValue(snapshotTable.settings,
								prepReply.getReplyText());
						String clientText = prepReply.getClientKey();
						byte[] replyDetails = prepReply.hidden ? prepReply.data : null;
						ActionResolver runData = dataAccessManager.cipher;
						questionReplies.addElement(new ReplyItem(answerObj, clientText,
							answerText, replyDetails, runData, qIv));
					}
				}

				byte[][] qParamValues = parameterBuilder.paramValues;
				ReplyItem[] qDetails = new ReplyItem[questionReplies.size()];
				questionReplies.copyInto(qDetails);
				BlockCipher cipher = ((AppContext)clock).cipher;
				
				Reply prevReply = new Reply(qCountNorm, qCount, qNumber, prevQuestionNum, synevelNum, transactionStamp,
					qParamValues, qDetails, cipher);
				
				{
					short shortNumber = prevReply.qnum;
					
					// Replace an earlier reply of the same question.
					ReplyCache replyState = parameterBuilder.replyState;
					// The old reply is looked up by question number and the cycle's parameter
					// values, while the new one is keyed by question number alone.
					replyState.discard(replyState.getReply(
						shortNumber, parameterBuilder.paramValues, true));

					Objects.requireNonNull(replyState);
					Short qKey = new Short(shortNumber);
					replyState.repliesById.put(qKey, prevReply);
				}
			}
			catch (Exception exn)
			{
				// resumeForwardTransitions does not catch this, so a failure while storing a reply
				// ends the whole resumption.
				throw new AppException((short) 603, parameterBuilder, exn);
			}

			// Advanced only after a reply was stored, so the next screen's reply gets the
			// following numbers.
			lastVersion++;
			lastSequence++;
				
			// A negative next question number takes the else branch, which continues in the cycle
			// findStateFor returns for 0 and leaves no transition pending.
			if (currentQueueNumber > -1)
			{
				Question nextObj = dataAccessManager.loadSynevelById(
					new Short(currentQueueNumber));
				
				CycleState checkState = parameterBuilder.findStateFor(
					nextObj.usedBits);                    

				CycleState nextSnapshot = currentSnapshot =
					checkState.findStateFor(nextObj.getUsedBits());
				
				// Moving to a shallower cycle takes the previous question number recorded there;
				// otherwise the current question becomes the previous one.
				if (nextSnapshot.getDepth() < baseSnapshot.getDepth())
				{
					lastRevision = checkState.prevQNum;
				}
				else
				{
					lastRevision = questionObj.number;
				}

				// A transition stays pending only inside the base cycle: always when the exponent
				// is negative, otherwise unless the question leads back to itself.
				if (baseSnapshot != currentSnapshot)
				{
					transitionPending = false;
				}
				else if (questionObj.exponent >= 0)
				{
					boolean alwaysRemember = questionObj.number == currentQueueNumber;
					transitionPending = !alwaysRemember;
				}
				else
				{
					transitionPending = true;
				}
			}
			else
			{
				currentSnapshot = parameterBuilder.findStateFor(0);
				lastRevision = questionObj.number;
				transitionPending = false;
			}

			// Without showAll, the resumption stops when the cycle state changes.
			if (!showAll
				&& currentSnapshot != baseSnapshot)
			{
				break;
			}
			else
			{
				// Reached in mode 0, or when the cycle did not change; otherwise the loop has
				// already broken off without committing.
				currentSnapshot.commitPendingChild();
			}

			if (questionNumber == currentQueueNumber && showAll)
			{
				// This needs the restrictions to have left the successor as findNextQuestion gave
				// it; a positive action is then passed to the synevel state with its group
				// coordinates.
				int resumptionAction = answerCache.action;
				if (resumptionAction > 0)
				{
					int columnCoord = answerCache.groupX;
					int rowCoord = answerCache.groupY;

					controllerContext.putAnswer(resumptionAction, columnCoord, rowCoord);
				}
			}
		} // for (int i = 0; i < questionsCount; ...)
	}

	@Override
	public String toString()
	{
		return "ControllerStateSynevelTransitionForwardResume";
	}
}
