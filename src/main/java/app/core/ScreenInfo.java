/*
 * Abstract holder of the icon sizes, which leaves only the query for the current screen size to
 * subclasses.
 */
package app.core;

import app.imagecodec.ImageSize;

/**
 * The sizes of the screen that the screens lay out with (AppContext.screen): the size of the
 * icons of the menus and answers, the smaller one, and the size of the display now.
 * SplashScreenConfig works them out from the display.
 */
public abstract class ScreenInfo {

	public ImageSize iconSize;
	public ImageSize smallIconSize;

	public abstract ImageSize getScreenSize();
}
