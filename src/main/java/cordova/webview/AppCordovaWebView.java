/*
 * Cordova web view that hands plugin-side requests to the app. Back and OK actions become numbered
 * events sent through the BaseScreen given at construction. The script interpreter, sync manager
 * and data access manager are exposed through the getters of the implemented interface. The engine
 * is passed straight to CordovaWebViewImpl.
 */
package cordova.webview;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.zenlaro.ZenlaroCordovaWebViewInterface;

import app.access.DataAccessManager;
import app.script.ScriptInterpreter;
import app.screen.BaseScreen;
import app.sync.SyncManager;

public class AppCordovaWebView extends CordovaWebViewImpl implements ZenlaroCordovaWebViewInterface {

	/**
	 * All four collaborators are fixed at construction. The getters return them as Object to fit
	 * ZenlaroCordovaWebViewInterface.
	 */
	public final ScriptInterpreter melRunner;
	public final BaseScreen eventSender;
	public final SyncManager syncManager;
	public final DataAccessManager dataAccessManager;

	public AppCordovaWebView(ScriptInterpreter melRunner, BaseScreen appScreen, SyncManager syncManager,
			DataAccessManager dataAccessManager, CordovaWebViewEngine cordovaWebViewEngine) {
		super(cordovaWebViewEngine);
		this.melRunner = melRunner;
		eventSender = appScreen;
		this.syncManager = syncManager;
		this.dataAccessManager = dataAccessManager;
	}

	/**
	 * Sends the back event (id 241).
	 */
	@Override
	public void fireBackEvent() {
		final int FIRE_BACK_EVENT_ID = 241;
		eventSender.sendWith(FIRE_BACK_EVENT_ID, null);
	}

	/**
	 * Sends the OK event (id 240).
	 */
	@Override
	public void fireOKEvent() {
		final int FIRE_OK_EVENT_ID = 240;
		// Unlike the back event, which is sent with a null callback, the OK event carries whatever
		// callback the same screen reports as its default.
		eventSender.sendWith(FIRE_OK_EVENT_ID, eventSender.getDefaultCallback());
	}

	@Override
	public Object getDataAccessManager() {
		return dataAccessManager;
	}

	@Override
	public Object getMELRunner() {
		return melRunner;
	}

	@Override
	public Object getSyncManager() {
		return syncManager;
	}

}
