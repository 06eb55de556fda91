/*
 * Handles a back step, or a cancel-all when _cancelAll is set, and always ends by handing a
 * NewQuestionSetupState to the controller. With cancel-all, each answer table's question setup is
 * rerun first. Forward transitions are resumed only when the snapshot has no working child. The
 * state then either returns to the snapshot's parent cycle, when the snapshot began at the
 * context's previous question, or stays in the snapshot. Any exception is wrapped in an
 * AppException with code 602.
 */
package app.menu;

import app.dispatch.ControllerState;
import app.dataaccess.SynevelMelRunner;
import app.error.AppException;
import app.questionstate.ScreenBase;
import navigation.CycleState;
import navigation.SynevelState;

public class BackOperationState extends SynevelTransitionForwardResumeState {
	//========================================
	// Fields
	public boolean _cancelAll;
	
	//========================================
	// Constructors
	public BackOperationState(SynevelState controllerContext, ScreenBase[] answerTables, boolean cancelAll) {
		super(controllerContext, answerTables, (byte) 1);
		_cancelAll = cancelAll;
	}
	
	//========================================
	// ControllerState Implementation
	@Override
	public ControllerState advance() {
		try {
			short currentPrevQNum;
			short currentQNum;

			//If "cancel all", run each answer table's script in reverse order
			if (_cancelAll) {
				// Walks the tables from last to first; each one's event state is set to 9 before
				// initQuestion and to 10 after it.
				for (int i = queryTables.length -1; i >= 0; --i) {
					ScreenBase answerTable = queryTables[i];
					SynevelMelRunner cycleScriptHandle = answerTable.scriptRunner;
					answerTable.eventState.value = 9;
					cycleScriptHandle.initQuestion();
					answerTable.eventState.value = 10;
				}
			}
			// This value only decides whether to resume; both branches below overwrite it before
			// it is passed on.
			boolean complete =  baseSnapshot.workingChild != null;
			if (!complete) {
				resumeForwardTransitions();
			}
			
			short _currentQPrevNum = controllerContext.prevQuestionNum;
			//Return to the parent cycle when the snapshot started at the previous question
			CycleState newCycleState;
			// -2 is excluded, so a context with that previous number always takes the
			// stay-in-snapshot branch.
			if (_currentQPrevNum != -2 && baseSnapshot.initQNum == _currentQPrevNum) {
				currentQNum = baseSnapshot.prevQNum;
				if (debugMode) {
					// Debug builds check that resolving the previous question through the snapshot
					// gives the same number as the stored prevQNum.
					short sanityCheckQNum = baseSnapshot.resolveAnswer(_currentQPrevNum);
					if (sanityCheckQNum != currentQNum) {
						throw new IllegalStateException("Invalid prevQNum on back operation: " + sanityCheckQNum + " != " + currentQNum);
					}
				}
				newCycleState = baseSnapshot.parent;
				if (newCycleState != null) {
					// Detaches the finished child from its parent; a missing parent throws, which
					// the catch wraps as error 602.
					newCycleState.workingChild=null;
				} else {
					throw new RuntimeException("Invalid cycle cancel: newCycleState=null, _currentQPrevNum=" + _currentQPrevNum);
				}
				currentPrevQNum = _currentQPrevNum;
				complete = false;
			} else {
			//Otherwise stay in the current snapshot
				currentQNum = baseSnapshot.resolveAnswer(_currentQPrevNum);
				currentPrevQNum = _currentQPrevNum;
				newCycleState = baseSnapshot;
				complete = true;
			}
			
			// The first short becomes the setup state's moveType and the second its prevQNum;
			// complete becomes updateCycle, and the question count is 1.
			return new NewQuestionSetupState(controllerContext, currentPrevQNum, currentQNum, newCycleState, complete, true, 1);
		} catch(Exception ex) { throw new AppException((short) 602, this, ex); }
	}
}
