package app.menu;

import app.dispatch.ControllerState;
import app.error.AppException;
import app.list.ListManager;
import app.masterdata.Synevel;
import navigation.AnswerMask;
import navigation.SynevelState;
import java.util.Vector;

/**
 * The SynevelStateFinalized takes the answers of a completed synevel, refreshes the synevel
 * list and disposes the data access manager.  It then continues with a
 * {@link PendingMelTriggerState}, preceded by a {@link SynevelStateSync} if an
 * {@link AnswerMask AnswerMask} resulted.
 */

public class SynevelStateFinalized extends AbstractSynevelState
{
	public final boolean forward;
	
	public SynevelStateFinalized(SynevelState starter, boolean asForward)
	{
		super(starter);
		forward = asForward;
	}
	
	@Override
	public Boolean getLockRequest()
	{
		return Boolean.FALSE;
	}
	
	@Override
	public Boolean isVisible()
	{
		return Boolean.TRUE;
	}
	
	@Override
	public ControllerState advance()
	{
		try
		{
			SynevelState questionHandler = controllerContext;
			AnswerMask answerMask;
			
			if (questionHandler.parentState == null)
			{
				answerMask = questionHandler.takeAnswer(forward);
			}
			else
			{
				SynevelState runningState = questionHandler;
				
				runningState.enabled = forward;
				
				// Types 1 and 3 take the answer directly, 2 registers with the parent and yields
				// none, 0 hands over the pending answer; any other value is an error.
				switch (runningState.intermoveletType)
				{
				case 1:
					answerMask = runningState.takeAnswer(forward);
					break;
					
				case 2:
					if (forward)
					{
						// Register this state with its parent under the parent's parameter key.
						SynevelState parentState = runningState.parentState;
						parentState.childStates.put(parentState.buildParamKey(), runningState);
					}
					
					answerMask = null;
					break;
					
				case 3:
					answerMask = runningState.takeAnswer(forward);
					break;
					
				case 0:
					if (forward)
					{
						// Take over the pending answer.
						answerMask = runningState.pendingAnswer;
						runningState.pendingAnswer = null;
					}
					else
					{
						answerMask = null;
					}
					break;
					
				default:
					throw new IllegalStateException();
				}
			}
			
			ListManager synevelService = controller.synevelService;
			Synevel synevel = dataAccessManager.getSynevel();
			
			if (synevel != null)
			{
				// Only a flags value other than 1 lets flagShort decide; a nonzero flagShort then
				// updates the expiry of the synevel.
				if  ((synevel.flags != 1
				 		? synevel.bonus
						: 0) != 0)
				{
					synevelService.updateExpiry(new Integer(synevel.muid), false);
				}
			}
			
			{
				// This block runs even when getSynevel returned null, in which case reading muid
				// throws and the catch below wraps it.
				Integer groupID = new Integer(synevel.muid);
				
				if (!synevelService.pathStack.isEmpty())
				{
					// The popped ID is not used; only the removal of the top path entry matters.
					Integer topID = (Integer)synevelService.pathStack.pop();
				}

				Vector groups = new Vector();
				groups.addElement(groupID);
				synevelService.refreshItems(groups.elements(), true);
				synevelService.needsRefresh = true;
			}
			
			// Disposed only after the list refresh, which still reads the synevel from this
			// manager.
			dataAccessManager.dispose();
			
			ControllerState nextState;
			
			// The assignment inside the condition makes a non-null pending descriptor of a
			// top-level state win over both the forward and backward successors.
			if (controllerContext.isTopLevel()
				&& (nextState = controllerContext.pendingDescriptor) != null)
			{
				// A top-level state continues with its pending descriptor.
			}
			else if (forward)
			{
				nextState = controllerContext.nextState;
			}
			else
			{
				nextState = controllerContext.prevState;
			}
			
			// The last flag is true only when an answer mask exists, so the trigger flushes the
			// store after a reset only in that case.
			PendingMelTriggerState trigger = new PendingMelTriggerState(controllerContext, nextState,
				true, true, true, true, (answerMask != null));
			if (answerMask != null)
				return new SynevelStateSync(controllerContext, answerMask.mask, trigger, answerMask.maxLevel,
					answerMask.maxDepth);
			else
				return trigger;
		}
		catch (Exception exn)
		{
			throw new AppException((short) 266, this, exn);
		}
	}
	
	@Override
	public String toString()
	{
		return new StringBuilder("SynevelStateFinalized=[_dataAccessManager=").append(dataAccessManager)
			.append("]").toString();
	}
}
