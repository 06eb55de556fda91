package app.menu;

import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.focus.events.Sequenced;
import events.Model;
import navigation.SynevelState;

/**
 * This is a template for the states that save or traverse movelets.
 * 
 * This base class is extended by {@link SynevelStateFinalized},
 * {@link SynevelStateSync} and {@link SynevelTransitionForwardResumeState}.
*/

public abstract class AbstractSynevelState extends BaseControllerState2
{
	/**
	 * Creates a new state.
	 *
	 * @param questionHandler The state of the synevel.
	 */
	public AbstractSynevelState(SynevelState questionHandler)
	{
		super(questionHandler);
	}
	
	
	@Override
	public Integer[] getTimeouts() { return null; }
	@Override
	public Sequenced getNestedState() { return null; }
	@Override
	public boolean isCancellable() { return false; }
	
	@Override
	public final int getPriority() { return 0; }
	@Override
	public boolean isBlocking() { return true; }
	@Override
	public final void release() {}
	@Override
	public final Model getHandler() { return null; }
	@Override
	public final ControllerState nextState(int from, ControllerEvent event) { return null; }
}
