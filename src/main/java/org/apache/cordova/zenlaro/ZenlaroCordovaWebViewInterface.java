/*
 * The operations that the client's web view offers to its plugins: firing the screen's OK and back
 * events, and getting the hosting screen's data access, runner and sync collaborators.
 */
package org.apache.cordova.zenlaro;

/**
 * What the client's Cordova web view offers its plugins: the screen's OK and back events and the
 * collaborators of the hosting screen, typed as Object so that plugins need not know the client's
 * classes.
 */
public interface ZenlaroCordovaWebViewInterface {

	void fireBackEvent();

	void fireOKEvent();

	Object getDataAccessManager();

	Object getMELRunner();

	Object getSyncManager();
}
