/*
 * Specializes BaseView for writable data: it exposes the inherited script runner and the services'
 * sync manager through Context2, shows the loading dialog according to syncedShowHidden rather
 * than showHidden, and reports itself as not read-only.
 */
package app.view;

import lorvemex.Context2;

import app.manager.ServiceManager;

import app.masterdata.Question;

import app.menu.SynevelQuestionState;

import app.dispatch.AppConfig;

import navigation.CycleState;

import app.access.DataAccessManager;

import app.dataaccess.SynevelMelRunner;

import app.sync.SyncManager;

public class LocalView extends BaseView implements Context2
{
	public LocalView(int questionId, boolean reverseSort, ServiceManager services, AppConfig config, CycleState cycleState, 
		Question question, DataAccessManager da, SynevelQuestionState snapshot)
	{
		super(questionId, reverseSort, services, config, cycleState, question, da, snapshot);
	}

	@Override
	public SynevelMelRunner getRunner()
	{
		return scriptRunner;
	}
	
	@Override
	public boolean isLoadingDialogEnabled()
	{
		return settings.syncedShowHidden;
	}
	
	@Override
	public SyncManager getSyncManager()
	{
		return services.syncManager;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;		// Data for LocalView is always writable!
	}
}
