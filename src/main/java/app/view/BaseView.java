/*
 * Handles a question as a channel whose answers pass through the inherited answer helpers
 * unchanged, while enabling, selecting, editing, deleting and accepting changes are all turned
 * off. getName resolves the link in parameter 0: webapp links are placed under the settings store
 * value and file links under the external storage root, both through PathResolver, and the result
 * is returned as a file: URL. A failure there is reported through errorHandler and null is
 * returned.
 */
package app.view;

import java.io.File;
import java.util.Enumeration;

import lorvemex.Named;

import app.manager.ServiceManager;

import app.masterdata.Question;

import navigation.PreparedReply;

import app.survey.ui.BaseChannelHandler;

import app.menu.SynevelQuestionState;

import app.dispatch.AppConfig;

import navigation.CycleState;

import app.access.DataAccessManager;

import app.util3.StringUtils2;

import app.error.AppException;

import app.filepath.PathResolver;

import app.files3.ExternalStorage;

import app.masterdata.Answer;

import navigation.PreparedAnswer;

import app.data.ChangeEvent;

public class BaseView extends BaseChannelHandler implements Named
{
	public BaseView(int questionId, boolean reverseSort, ServiceManager services, AppConfig config, CycleState cycleState,
		Question question, DataAccessManager view, SynevelQuestionState snapshot)
	{
		super(questionId, reverseSort, services, config, cycleState, question, view, snapshot);
	}
	
	@Override
	public void onInit()
	{
		clearAnswers(true, true);
	}	

	@Override
	public PreparedReply createReply(Answer answer)
	{
		return new PreparedReply(answer.answerID, answer.clientKey, answer.answerText, null);
	}
	
	@Override
	public PreparedAnswer[][] partitionEntries(Enumeration data)
	{
		return partitionAnswers(data, null);
	}
	
	@Override
	public boolean hasLoadingPage()
	{
		return true;
	}
	
	@Override
	public boolean isLoadingDialogEnabled()
	{
		// LocalView and RemoteView override this to read syncedShowHidden instead.
		return settings.showHidden;
	}
	
	@Override
	public void onEnter()
	{
	}
	
	@Override
	public void onExit()
	{
	}
	
	@Override
	public boolean isEnabled()
	{
		return false;
	}
	
	@Override
	public void removeAnswer(short code, String info) throws Exception
	{
		removeAnswer2(code, info);
	}
	
	@Override
	public boolean isSelectable()
	{
		return false;
	}
	
	public boolean isEditable()
	{
		return false;
	}

	public boolean isDeletable()
	{
		return false;
	}
	
	@Override
	public boolean acceptsChange(ChangeEvent ce, PreparedAnswer entry)
	{
		return false;
	}

	@Override
	public PreparedReply[] getReplies()
	{
		return collectAnswers();
	}
	
	@Override
	public Object getDefaultObject()
	{
		return getAnswerValue();
	}
	
	@Override
	public PreparedAnswer findNewestAnswer()
	{
		return getFirstAnswer();
	}
	
	@Override
	public String getName()
	{
		String link = getParameter(0);
		// A link StringUtils2.isEmpty reports empty is returned unchanged without resolving.
		if (StringUtils2.isEmpty(link)) return link;
		
		try
		{
			if (link.startsWith("webapp:") || link.startsWith("%WEBAPPS%"))
			{
				String separator = File.separator;
				String base = services.dataAccess.getSettingsStore().getValue();
				String newLink = StringUtils2.replace(link, "webapp://", "");
				newLink = StringUtils2.replace(newLink, "webapp:/", "");
				newLink = StringUtils2.replace(newLink, "webapp:", "");
				
				String target = PathResolver.normalizePath(newLink, separator);
				// The normalized path is forced to start with the separator before being resolved
				// against base, so "a/b" becomes "/a/b" on a system using "/".
				if (!target.startsWith(separator))
					target = separator + target;
				target = PathResolver.resolvePath(target, base, services.syncHelper.getCustomOptionMap(), separator);
				link = "file:" + separator + separator + target;
			}
			else if (link.startsWith("file:"))
			{
				String separator = File.separator;
				// Same steps as the webapp branch, but resolved against the external storage root.
				String base = ExternalStorage.getExternalRoot();
				String newLink = StringUtils2.replace(link, "file://", "");
				newLink = StringUtils2.replace(newLink, "file:/", "");
				newLink = StringUtils2.replace(newLink, "file:", "");
				
				String target = PathResolver.normalizePath(newLink, separator);
				if (!target.startsWith(separator))
					target = separator + target;
				target = PathResolver.resolvePath(target, base, services.syncHelper.getCustomOptionMap(), separator);
				link = "file:" + separator + separator + target;
			}
			
			// Links with neither prefix are returned as given.
			return link;
		}
		catch (Exception e)
		{
			// The error code depends on whether questionType is 12; the message includes the raw
			// link and the question title.
			int code = questionType == 12 ? 297 : 298;
			String message = "Error on parsing the provided webapps link (" + link + ") Question: " + question.title;
			AppException error = new AppException((short)code, message, null, (byte)2);
			errorHandler.reportException(error);
		}
		
		return null;
	}
	
	@Override
	public void setAnswers(Answer[] forms)
	{
		addAnswers(forms);
	}
	
	@Override
	public void applyReply(PreparedReply file)
	{
		updateReply(file);
	}
	
	@Override
	public boolean isConfigured()
	{
		return getCount() > 0;
	}
	
	@Override
	public void linkAnswer(PreparedAnswer parent, PreparedReply entry)
	{
		applyReply(parent, entry);
	}
}
