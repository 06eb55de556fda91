/*
 * Runs the upkeep a finished synevel leaves pending on the controller (database backups, resets,
 * restores and closing the store) in one call to advance, then picks the next state. A constructor
 * flag enables each step. Every step except the backups also needs a top-level synevel state. Each
 * request is read from a controller field that is cleared before it is acted on, so it runs at
 * most once. Depending on the outcome, advance returns a SystemExitState, the main menu after a
 * reset, or the given next state.
 */
package app.menu;

import app.client.ClientProxy;
import app.core.AppContext;
import app.dispatch.ControllerEvent;
import app.dispatch.ControllerState;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.focus.events.Sequenced;
import app.list.PathKey;
import app.manager.BackupRestore;
import app.manager.OptionsReset;
import app.manager.ServiceManager;
import events.Model;
import app.util3.StringUtils2;
import navigation.SynevelState;
import java.util.Objects;

public class PendingMelTriggerState extends BaseControllerState2
{
	/**
	 * Returned unless an exit or a reset redirects the flow; SynevelStateFinalized passes the
	 * synevel's pending, next or previous state here.
	 */
	public final ControllerState nextState;
	
	/**
	 * The flags enable, in order, the backups, the restores, the resets, the store shutdown and a
	 * flush before the main menu; SynevelStateFinalized sets the first four and the last only when
	 * it took an answer mask.
	 */
	public final boolean backupOnEntry;
	public final boolean restoreOnEntry;
	public final boolean syncOnEntry;
	public final boolean finishOnEntry;
	public final boolean notifyOnFail;
	
	
	public PendingMelTriggerState(
		SynevelState questionHandler, ControllerState tailState,
		boolean backupFirst,
		boolean restoreLast,
		boolean syncIfInterrupted,
		boolean finishIfReset,
		boolean alertIfFailed)
	{
		super(questionHandler);
		nextState = tailState;

		backupOnEntry = backupFirst;
		restoreOnEntry = restoreLast;
		
		syncOnEntry = syncIfInterrupted;
		finishOnEntry = finishIfReset;
		notifyOnFail = alertIfFailed;
	}
	
	
	@Override
	public Integer[] getTimeouts() { return null; }
	@Override
	public Sequenced getNestedState() { return null; }
	@Override
	public Boolean isVisible() { return null; }
	@Override
	public Boolean getLockRequest() { return null; }
	
	@Override
	public boolean isBlocking() { return false; }
	@Override
	public boolean isCancellable() { return false; }
	@Override
	public int getPriority() { return 0; }
	@Override
	public void release() {}
	@Override
	public Model getHandler() { return null; }
	@Override
	public ControllerState nextState(int from, ControllerEvent event) throws Exception { return null; }
	
	@Override
	public String toString()
	{
		return "ControllerStatePendingMELTrigger";
	}
	
	@Override
	public ControllerState advance() throws Exception
	{
		// Read once; every step below except the backups is skipped for a state that is not top
		// level.
		boolean isTopLevel = controllerContext.isTopLevel();
		
		if (backupOnEntry)
		{
			ServiceManager controller = this.controller;
			
			Objects.requireNonNull(controller.config);
			StartupDelegate errorHandler = controller.errorDelegate;

			// Failures of the backups are reported, not thrown.
			{
				String nameData = controller.userId;
				if (nameData != null)
				{
					// Cleared before the backup runs, so a failed backup is reported once and not
					// retried on a later entry.
					controller.userId = null;

					try
					{
						BackupRestore.backup(nameData, controller, true, false);
					}
					catch (Exception exn)
					{
						errorHandler.reportException(new AppException(
							(short) 700, StringUtils2.describe(exn,
								new StringBuilder("TransactionalDB backup failed ("), ")"), null,
								(byte) 2));
					}
				}

				nameData = controller.region;
				if (nameData != null)
				{
					controller.region = null;

					try
					{
						BackupRestore.backup(nameData, controller, false, true);
					}
					catch (Exception exn)
					{
						errorHandler.reportException(new AppException(
							(short) 700, StringUtils2.describe(exn,
								new StringBuilder("MasterdataDB backup failed ("), ")"), null,
								(byte) 2));
					}
				}
			}
		} // if (backupOnEntry)
		
		// Set when the state must exit to the SystemExitState.
		boolean restarted = false;
		// Set when a reset was done, so that the main menu is shown next.
		boolean reset = false;
		if (syncOnEntry && isTopLevel)
		{
			ServiceManager controller = this.controller;
			
			if (controller.verified)
			{
				// restarted takes resetHard's result, while reset is set either way, so a false
				// result still leads to the main menu.
				restarted = OptionsReset.resetHard(controller, dataAccessManager, true);
				reset = true;
			}
			else
			{
				// These three checks are independent, so any combination can run in one pass; only
				// the soft reset counts as a reset for returning to the main menu.
				if (controller.enabled)
				{
					OptionsReset.resetSoft(controller, dataAccessManager, true);
					reset = true;
				}
	
				if (controller.dirty)
				{
					OptionsReset.resetMasterdata(controller);
				}
				
				if (controller.locked)
				{
					OptionsReset.resetDocuments(controller);
				}
			}
		}
		
		if (restoreOnEntry && isTopLevel)
		{
			ServiceManager controller = this.controller;
			
			Objects.requireNonNull(controller.config);
			StartupDelegate errorHandler = controller.errorDelegate;

			// Set when a restore succeeded.
			boolean reconciled = false;
			
			String nameData = controller.sessionName;
			if (nameData != null)
			{
				// As with the backups, each restore request is cleared before it is attempted.
				controller.sessionName = null;
				
				try
				{
					BackupRestore.restore(nameData, controller, controller.syncHelper.getCustomOptionMap(),
						true, false);
					reconciled = true;
				}
				catch (Exception exn)
				{
					errorHandler.reportException(new AppException((short) 701,
						StringUtils2.describe(exn, new StringBuilder("TransactionalDB restore failed ("), ")"), null,
						(byte) 2));
				}
			}

			nameData = controller.locale;
			if (nameData != null)
			{
				controller.locale = null;
				
				try
				{
					BackupRestore.restore(nameData, controller, controller.syncHelper.getCustomOptionMap(),
						false, true);
					reconciled = true;
				}
				catch (Exception exn)
				{
					errorHandler.reportException(new AppException((short) 701,
						StringUtils2.describe(exn, new StringBuilder("MasterdataDB restore failed ("), ")"), null,
						(byte) 2));
				}
			}
			
			if (reconciled)
			{
				((AppContext)controller.spiFactory).getEngine().schedule(15, 7L);
			}
			
			// Assigned, not combined: when this branch runs, the state exits only if a restore
			// succeeded, whatever resetHard returned.
			restarted = reconciled;
		} // if (restoreOnEntry && isTopLevel)
		
		if (finishOnEntry && isTopLevel)
		{
			ServiceManager controller = this.controller;

			// Both shutdown paths flush and close the store and ignore failures, so the rest of
			// the teardown still runs.
			if (controller.paused)
			{
				controller.paused = false;
				
				try
				{
					dataAccessManager.store.flush();
				}
				catch (Exception exn) {}

				try
				{
					dataAccessManager.store.close();
				}
				catch (Exception exn) {}
				
				((AppContext)controller.spiFactory).bridge.onFinished();
				
				ClientProxy proxy = ClientProxy.getInstance();
				proxy.host.finish();
			}
			
			if (controller.ready)
			{
				controller.ready = false;
				
				try
				{
					dataAccessManager.store.flush();
				}
				catch (Exception exn) {}

				try
				{
					dataAccessManager.store.close();
				}
				catch (Exception exn) {}

				Objects.requireNonNull(controller.spiFactory);
			}
		}
		
		if (restarted)
		{
			// An exit takes precedence over both the reset redirect and nextState.
			return new SystemExitState(0, controller);
		}
		
		// After a reset, return to the main menu.
		if (reset &&
			!(nextState instanceof SystemExitState))
		{
			// The store may already be closed by the shutdown step; a failing flush is ignored.
			if (notifyOnFail)
			{
				try
				{
					dataAccessManager.store.flush();
				}
				catch (Exception exn) {}
			}

			return new MainMenuCategory(controller, new PathKey(new String[0]));
		}
		
		return nextState;
	}
}
