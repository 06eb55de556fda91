package app.menu;

import app.dispatch.ControllerState;
import app.error.AppException;
import app.list.ListManager;
import app.masterdata.Synevel;
import app.questionstate.ScreenBase;
import navigation.SynevelState;

/**
 * Leaves the synevel, flushing the final position and list entry, then hands over to the given
 * next state.
 */
public class ExitState extends SynevelTransitionForwardResumeState {
	//========================================
	// Fields
	public final ControllerState _nextState;
	
	//========================================
	// Constructors
	public ExitState(SynevelState controllerContext, ScreenBase[] answerTables, ControllerState nextState) {
		super(controllerContext, answerTables, (byte) 2);
		_nextState = nextState;
	}

	//========================================
	// ControllerState Implementation
	@Override
	public ControllerState advance() {
		try {
			// With no answer tables nothing was set up, so the exit goes straight to the next
			// state without any submit or dispose.
			if (queryTables != null ) {			
				resumeForwardTransitions();
				// Only the root cycle submits, so exiting from inside a nested cycle writes no
				// final command.
				if (controllerContext.shouldUpdate && controllerContext.cycleState.isRoot()) {
					baseSnapshot.finishIfRoot();
					dataAccessManager.submitCommand(controllerContext.questionNum, controllerContext.qCountNorm, 
						controllerContext.qCountAbs, controllerContext.prevQuestionNum, false);
				}
				
				//Update the list entry of the current synevel if it is present
				ListManager listManager = controller.synevelService;
				Integer entryKey = new Integer(controllerContext.store.muid);
				// The list entry is updated only when the list is enabled, holds the current id
				// and its synevel is still registered.
				if (listManager.enabled && listManager.itemsById.containsKey(entryKey)) {
					Synevel synevel = (Synevel) listManager.itemsById.get(entryKey);
					if (listManager.dataAccess.getRecordLinks(synevel.muid) != null) {
						listManager.update(entryKey, true);
					}
				}
				// Disposed on every exit with tables, after the submit has been issued.
				dataAccessManager.dispose();
			}
			return _nextState;
		} catch(Exception ex) { throw new AppException((short) 602, this, ex); }
	}
}
