package app.menu;

import app.dispatch.ControllerState;
import app.error.AppException;
import app.questionstate.ScreenBase;
import navigation.SynevelState;

/**
 * Entry state for a synevel: resumes forward transitions and then shows the first question,
 * syncing first if data access is ready.
 */
public class SetupState extends SynevelTransitionForwardResumeState {
	//========================================
	// Constructors
	public SetupState(SynevelState controllerContext, ScreenBase[] answerTables) {
		super(controllerContext, answerTables, (byte) 0);
	}

	//========================================
	// ControllerState Implementation
	@Override
	public ControllerState advance() {
		try {
			// Setup cannot run without answer tables, unlike exit.
			if (queryTables == null) throw new IllegalStateException();
			
			//Standard new question setup state
			resumeForwardTransitions();
			int qDepth = queryTables.length;
			NewQuestionSetupState newQuestionSetup = new NewQuestionSetupState(controllerContext, currentQueueNumber, lastRevision, currentSnapshot, transitionPending, false, qDepth);
			
			if (dataAccessManager.ready) {
				// Version numbers are read before release and dispose so they survive being passed
				// on to the sync state.
				int major = dataAccessManager.major;
				int minor = dataAccessManager.minor;
				
				dataAccessManager.release();
				dataAccessManager.dispose();
				// The prepared question setup is wrapped and runs only after the sync state is
				// done with it.
				return new ControllerStateMenuStartSync(controller, newQuestionSetup, 49, dataAccessManager, major, minor);
			}
			
			return newQuestionSetup;
		} catch(Exception ex) { throw new AppException((short) 602, this, ex); }
	}
}
