package app.menu;

import app.dispatch.ControllerState;
import navigation.SynevelState;

/**
 * The SynevelStateSync releases and disposes the synevel's store and continues with
 * a ControllerStateMenuStartSync if the sync type requires a synchronization.
 * Otherwise it returns the next state directly.
 */

public class SynevelStateSync extends AbstractSynevelState
{
	public final byte syncType;
	public final ControllerState nextState;
	
	public final int retryLimit;
	
	public final int timeoutMs;
	
	
	/**
	 * Creates a new state.
	 *
	 * @param starter           The state of the synevel.
	 * @param syncType          The sync type.
	 * @param nextState         The state to enter afterwards, or null for the synevel's next state.
	 * @param retryLimit        Passed to the sync state.
	 * @param timeoutMs         Passed to the sync state.
	 */
	public SynevelStateSync(SynevelState starter,
		byte syncType, ControllerState nextState, int retryLimit, int timeoutMs)
	{
		super(starter);
		this.syncType = syncType;
		this.nextState = nextState;
		
		this.retryLimit = retryLimit;
		this.timeoutMs = timeoutMs;
	}
	
	@Override
	public Boolean isVisible() { return null; }
	@Override
	public Boolean getLockRequest() { return null; }
	
	@Override
	public ControllerState advance()
	{
		// A null next state falls back to the synevel's own successor.
		ControllerState reenterState = (nextState != null)
			? nextState
			: controllerContext.nextState;
			
		byte mySyncType = syncType;
			
		// In silent mode, types below 16 are shifted by 16.
		if (storage.syncSilent)
		{
			// For example type 2 becomes 18; types 16 and above are left as they are.
			if (mySyncType < 16)
			{
				mySyncType += 16;
			}
		}

		// Only types 1 to 4 and 17 to 20 sync; for them the store is released and disposed before
		// the sync state starts, all others go straight on.
		switch (mySyncType)
		{
		case 1:
		case 2:
		case 3:
		case 4:
		case 17:
		case 18:
		case 19:
		case 20:
			controllerContext.store.release();
			controllerContext.store.dispose();
			break;
			
		default:
			return reenterState;
		}
			
		return new ControllerStateMenuStartSync(controller, reenterState, mySyncType,
			null, retryLimit, timeoutMs);  
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder("SynevelStateSync=[_syncType=").append(syncType)
			.append("; _nextState=").append(nextState)
			.append("]").toString();
	}
}
