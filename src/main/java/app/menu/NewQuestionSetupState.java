/*
 * Works out the counts and previous question number for one move, stores them in the controller
 * context and chooses what runs next. The absolute and normalized counts both grow by at least
 * one. Move types -3, -2 and -1 skip all cycle handling and lead to SynevelStateFinalized. Any
 * other move takes its counts from the context's cycle, the target cycle or its stored reply, may
 * submit the result, and then goes through PendingMelTriggerState to a display state. Failures are
 * wrapped in an AppException with code 604.
 */
package app.menu;

import app.core.AppContext;
import app.dispatch.ControllerState;
import app.error.AppException;
import app.masterdata.Reply;
import navigation.CycleState;
import navigation.SynevelState;

/**
 * Computes the counts and previous question for a move and then either shows a question or
 * finalizes the synevel.
 */
public class NewQuestionSetupState extends AbstractSynevelState {
	//========================================
	// Fields
	public final short moveType;
	public final CycleState questionState;
	public final boolean updateCycle;
	public final boolean restart;
	public final short prevQNum;
	public final int questionCount;
	
	//========================================
	// Constructors
	public NewQuestionSetupState(SynevelState controllerContext, short nextQNum, short currentPrevQNum,
			CycleState currentCycleState, boolean updateCycle, boolean restartIfAbsent, int questionCount) {
		super(controllerContext);
		// The constructor's nextQNum is kept as moveType; it is both the question number passed on
		// and the selector for the finalize cases.
		this.moveType = nextQNum;
		this.questionState = currentCycleState;
		this.updateCycle = updateCycle;
		this.restart = restartIfAbsent;
		this.prevQNum = currentPrevQNum;
		this.questionCount = questionCount;
	}
	
	//========================================
	// SymbolSet Implementation
	@Override
	public Boolean getLockRequest() {
		return Boolean.TRUE;
	}
	
	@Override
	public Boolean isVisible() {
		return Boolean.TRUE;
	}

	//========================================
	// ControllerState Implementation
	@Override
	public ControllerState advance() {
		try {
			short actualNormalizedQCount;
			short actualAbsoluteQCount;
			short newPrevQNum = 0;
			
			//Both counts advance by at least one
			actualAbsoluteQCount = (short) (controllerContext.qCountAbs + Math.max(1, questionCount));
			actualNormalizedQCount = (short) (controllerContext.qCountNorm + Math.max(1, questionCount));
			
			//Move types -3, -2 and -1 skip the cycle handling
			if (moveType != -3 && moveType != -2 && moveType != -1) {
				CycleState nextCycle;
				// With a deeper context cycle and restart set, the normalized count and previous
				// number come from that cycle, but the absolute count keeps its computed value.
				if (controllerContext.cycleState.getDepth()>questionState.getDepth() && restart) {
					//Deeper cycle state: take its counts
					nextCycle = controllerContext.cycleState;
					actualNormalizedQCount = nextCycle.curQNum;
					newPrevQNum = nextCycle.prevQNum;
				} else {
					if (controllerContext.cycleState.getDepth() < questionState.getDepth()) {
						questionState.loadAnswers(actualNormalizedQCount);
						newPrevQNum = prevQNum;
					} else {
						Reply cycleAnswers = questionState.collectAnswers(moveType, true);
						// A stored reply is used only if it is valid and holds a smaller count: a
						// computed 7 against a stored qctn of 4 gives 4 and the reply's pnum.
						if (cycleAnswers != null && cycleAnswers.isValid() && actualNormalizedQCount > cycleAnswers.qctn) {
							cycleAnswers.unpack(((AppContext) clock).cipher);
							actualNormalizedQCount = cycleAnswers.qctn;
							newPrevQNum = cycleAnswers.pnum;
						} else {
							newPrevQNum = prevQNum;
						}
						// Answers are reloaded whenever a reply object came back, even one that
						// failed the check above.
						if (updateCycle && cycleAnswers != null) {
							questionState.loadAnswers(actualNormalizedQCount);
						}
					}
				}
				if (debugMode) {
					if (newPrevQNum == 0) throw new IllegalStateException("_actualNewPrevQNum is 0 (this=" + NewQuestionSetupState.class + ")");
				}
				//Only submit if our question state is the root
				if (controllerContext.shouldUpdate && questionState.finishIfRoot()) {
					dataAccessManager.submitCommand(moveType, actualNormalizedQCount, actualAbsoluteQCount, newPrevQNum, false);
				}
				// The context is updated before the display state is built, so
				// SynevelQuestionState sees the new numbers.
				controllerContext.setState(moveType, newPrevQNum, actualNormalizedQCount, actualAbsoluteQCount, questionState);
				ControllerState displayState = controllerContext.pendingDescriptor == null ? new SynevelQuestionState(controllerContext, restart) :
					controllerContext.pendingDescriptor;
				//Move to display state
				return new PendingMelTriggerState(controllerContext, displayState, true, false, false, false, false);
			} else {
				boolean isRestart = false;
			
				// -2 resets the normalized count to 0, -1 marks a restart, and -3 keeps the
				// computed count.
				if (moveType == -2) {
					actualNormalizedQCount = 0;
				} else if (moveType == -1) {
					isRestart = true;
				}
				
				controllerContext.setState(moveType, prevQNum, actualNormalizedQCount, actualAbsoluteQCount, questionState);
				return new SynevelStateFinalized(controllerContext, isRestart);
			}
		} catch(Exception ex) { throw new AppException((short) 604, controllerContext, ex); }
	}

	@Override
	public String toString() {
		return "ControllerStateSynevelTransitionSetupNewQuestionState";
	}
}
