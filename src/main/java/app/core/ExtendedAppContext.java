/*
 * Adds nothing to AppContext; its constructor only forwards both arguments.
 */
package app.core;

import app.dispatch.AppConfig;

public class ExtendedAppContext extends AppContext
{
	public ExtendedAppContext(SplashScreenConfig listener, AppConfig config)
	{
		super(listener, config);
	}
}
