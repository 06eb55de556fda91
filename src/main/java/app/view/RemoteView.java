/*
 * Specializes BaseView in the same way as LocalView, exposing the inherited script runner and the
 * services' sync manager through Context2 and using syncedShowHidden for the loading dialog; it
 * does not override isReadOnly.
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

public class RemoteView extends BaseView implements Context2
{
	public RemoteView(int questionId, boolean reverseSort, ServiceManager services, AppConfig config, CycleState cycleState, Question question, 
		DataAccessManager da, SynevelQuestionState snapshot)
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
}
