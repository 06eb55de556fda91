package app.menu;

import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.dispatch.Host;
import app.error.AppException;
import app.focus.events.Sequenced;
import app.list.KeyEntry;
import app.list.ListManager;
import app.manager.ServiceManager;
import app.masterdata.ExtendedSynevel;
import events.Model;
import cipher.ActionResolver;
import app.screen.ScreenManager;
import navigation.CycleState;
import navigation.SynevelState;

/**
 * This state starts a synevel, either by its ID or from an existing SynevelState,
 * and continues with the state for the synevel's current question.
 * A queued synevel is synchronized first.
 */
public class MenuStartSynevelState implements ControllerState
{
	/** Number of times this state has been entered. */
	public int entryCount = 0;
	
	/** The controller to which this state belongs. */
	public final ServiceManager controller;
	/** The started synevel, or <em class="notNull">null</em> until it has been started. */
	public SynevelState synevelContext;
	/** The state returned on failure, or <em class="notNull">null</em>. */
	public final ControllerState fallbackState;
	
	/**
	 * For a started synevel this is taken from its store, so both constructors fill it.
	 */
	public final int synevelId;
	/** The list manager used for starting a synevel based on a unique ID. */
	public final ListManager synevelRegistry;
	
	
	/**
	 * Creates a new state for the synevel having the given ID.
	 *
	 * @param service               The service manager to which this state pertains.
	 * @param errorState            The state returned on failure.
	 * @param synevelID             The ID of the synevel.
	 */
	public MenuStartSynevelState(ServiceManager service, ControllerState errorState, Integer synevelID)
	{
		this(service, errorState, synevelID.intValue());
	}
	
	/**
	 * Creates a new state for the synevel having the given ID.
	 *
	 * @param manager               The service manager to which this state pertains.
	 * @param nextState             The state returned on failure.
	 * @param synevelID             The ID of the synevel.
	 */
	public MenuStartSynevelState(ServiceManager manager, ControllerState nextState, int synevelID)
	{
		controller = manager;
		fallbackState = nextState;
		
		synevelId = synevelID;
		synevelRegistry = manager.synevelService;
		synevelContext = null;
	}
	
	/**
	 * Creates a new state for a synevel that has already been started.
	 *
	 * @param controller            The service manager to which this state pertains.
	 * @param firstState            The state of the started synevel.
	 */
	public MenuStartSynevelState(ServiceManager controller, SynevelState firstState)
	{
		this.controller = controller;
		fallbackState = null;
		
		synevelId = firstState.store.getSynevel().muid;
		synevelRegistry = controller.synevelService;
		synevelContext = firstState;
	}

	// Implement the ControllerState interface.
	
	@Override
	public Integer[] getTimeouts() { return null; }
	
	@Override
	public Sequenced getNestedState() { return null; }
	@Override
	public Boolean isVisible() { return Boolean.TRUE; }
	@Override
	public Boolean getLockRequest() { return null; }
	
	@Override
	public boolean isInterruptible() { return false; }
	@Override
	public boolean isBlocking() { return true; }
	@Override
	public boolean isCancellable() { return false; }
	@Override
	public boolean isIdle() { return true; }
	@Override
	public int getPriority() { return 1; }
	@Override
	public void release() {}
	@Override
	public Model getHandler() { return null; }
	
	@Override
	public ControllerState onAction(int from, ControllerEvent event)
	{
		return this;
	}
	
	@Override
	public ControllerState advance()
	{
		try
		{
			ServiceManager controller = this.controller;
			
			// Counts entries so the queued check can tell the first entry from the re-entry after
			// synchronization.
			++entryCount;
			
			if (synevelContext == null)
			{
				ListManager synevelService = this.synevelRegistry;
				
				if (synevelService.isQueued(synevelId))
				{
					ListManager synevelService2 = this.synevelRegistry;
					int otherId = synevelId;
					
					ExtendedSynevel extltem = (ExtendedSynevel)synevelService2.pendingById.get(otherId);
					
					// On the first entry the flag is cleared and a sync is started that returns to
					// this state.
					if (entryCount <= 1)
					{
						if (extltem != null)
						{
							controller.dataAccess.getSynevelIndex().setFlagged(extltem.muid, false);
						}
								
						// Synchronize the queued synevel first; this state is entered again afterwards.
						return new SyncState2(controller, this, fallbackState, this,
							(byte) 18, new int[] { synevelId }, -1, -1, true);
					}
					else
					{
						// The synevel is still queued after the synchronization.
						if (extltem != null)
						{
							controller.dataAccess.getSynevelIndex().setFlagged(extltem.muid, true);
							
							ActionResolver cipher = ServiceManager.resolveCipher(extltem, null, controller.keys);
							if (cipher != null)
							{
								// Replace the notification of the synevel.
								Host screenManager = controller.screenManager;
								((ScreenManager)screenManager).cancelNotification(extltem.muid);
								KeyEntry synevelEntry = new KeyEntry(extltem, cipher);
								synevelEntry.secret = false;
								((ScreenManager)screenManager).showNotification(synevelEntry);
							}
						}
						
						return fallbackState;
					}
				}
				synevelContext = synevelService.startSynevel(synevelId, fallbackState);
			}
			else
			{
				// A synevel that was already started is only recorded in the history.
				controller.synevelService.pushHistory(new Integer(synevelId));
			}
			
			{
				short errorQuestionIndex = synevelContext.questionNum;
			
				// -3 and -1 fall through to resuming from the previous question, -2 sets up the
				// question from the synevel's sequence, and any other number shows that question
				// directly.
				switch (errorQuestionIndex)
				{
				case -3:
				case -1:
					break;
					
				case -2:
					{
						short synevelNum = synevelContext.store.getSynevel().seq;
						
						return new NewQuestionSetupState(synevelContext,
							synevelNum, (short) -2,
							synevelContext.cycleState, false, false, 0);
					}
					
				default:
					return new SynevelQuestionState(synevelContext, false);
				} // end switch (errorQuestionIndex)
			}

			// Continue from the previous question.
			{
				short errorQuestionNum = synevelContext.prevQuestionNum;
				CycleState prevCycle =
					synevelContext.cycleState;
				short errorAnswerID =
					prevCycle.resolveAnswer(errorQuestionNum);
				return new NewQuestionSetupState(synevelContext,
					errorQuestionNum, errorAnswerID, prevCycle, true, true, 0);
			}
		}
		catch (Exception exn)
		{
			// Failures are reported rather than thrown; synevelContext may still be null here when
			// starting failed.
			controller.errorDelegate.reportException(new AppException(
				(short) 51, synevelContext, exn, (byte)3,
				new Integer(synevelId)));
				
			return fallbackState;
		}
	}
	
	@Override
	public String toString()
	{
		return "ControllerStateMenuStartSynevel";
	}
}
