package app.menu;

import app.access.DataAccessManager;
import app.customization.CustomizationManager;
import app.dispatch.AppConfig;
import app.dispatch.StartupDelegate;
import app.manager.AppSettings;
import app.result.ResultSettings;
import java.util.Objects;
import navigation.SynevelState;

/**
 * Base for controller states bound to one SynevelState; every field is copied from that state or
 * its loader at construction, so later changes to those sources are not seen here.
 */
public abstract class BaseControllerState2 extends BaseControllerState
{
	/** The controllerContext belonging to this ControllerState. */
	public final SynevelState controllerContext;
	
	public final AppConfig cacheManager;
	public final boolean debugMode;
	public final DataAccessManager dataAccessManager;
	public final StartupDelegate errorHandler;
	public final ResultSettings clock;
	public final AppSettings storage;
	public final CustomizationManager session;
	
	
	public BaseControllerState2(SynevelState questionHandler)
	{
		super(questionHandler.loader);
		controllerContext = questionHandler;

		cacheManager = questionHandler.answerContext;
		// Fails at construction rather than at first use when the synevel state has no answer
		// context.
		Objects.requireNonNull(cacheManager);
		
		debugMode = false;
		
		dataAccessManager = questionHandler.store;
		errorHandler = questionHandler.handler;
		clock = questionHandler.parserSettings;
		storage = questionHandler.loader.syncHelper;
		session = questionHandler.loader.synevelManager;
	}
	
	/**
	 * Final, so no subclass of this base can be interrupted.
	 */
	@Override
	public final boolean isInterruptible()
	{
		return false;
	}
	
	@Override
	public String[] getExtraArgs()
	{
		return dataAccessManager.names;
	}
}
