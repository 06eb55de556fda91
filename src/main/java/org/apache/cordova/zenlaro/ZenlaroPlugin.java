/*
 * A Cordova plugin that connects web container pages to the client. The OK and back actions answer
 * the page at once and then fire the event on the UI thread. The monitorSync action hands its
 * callback context to a background SyncMonitoringThread, which reports progress. Cordova calls
 * execute, and the actions depend on the web view implementing ZenlaroCordovaWebViewInterface.
 */
package org.apache.cordova.zenlaro;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

import app.sync.SyncManager;

/**
 * The client's plugin for the pages of a web container question (feature "Zenlaro" of
 * res/xml/config.xml): the screen's OK and back events, and the progress of the client's sync.
 */
public class ZenlaroPlugin extends CordovaPlugin {

	/** How often SyncMonitoringThread reports a running sync. */
	private static final long SYNC_REPORTING_TIMEOUT_MS = 500;

	@Override
	public boolean execute(String aAction, JSONArray aArgs, CallbackContext aCallbackContext) throws JSONException {
		// The plugin's webView must implement ZenlaroCordovaWebViewInterface, or this cast throws
		// a ClassCastException.
		final ZenlaroCordovaWebViewInterface tWebView = (ZenlaroCordovaWebViewInterface) webView;
		// Plugins are called on the bridge's thread; the screen takes its events on the UI thread.
		if ("fireOKEvent".equals(aAction)) {
			// Success is sent before the event runs, so the page's callback does not wait for the
			// screen to handle the event.
			aCallbackContext.success();
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tWebView.fireOKEvent();
				}
			});
			// Returning true tells Cordova the action was handled.
			return true;
		} else if ("fireBackEvent".equals(aAction)) {
			aCallbackContext.success();
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tWebView.fireBackEvent();
				}
			});
			return true;
		} else if ("monitorSync".equals(aAction)) {
			// Reports until the client's sync manager is idle; the sync itself is started by the
			// client's own states.
			new Thread(new SyncMonitoringThread(aCallbackContext, (SyncManager) tWebView.getSyncManager(),
					SYNC_REPORTING_TIMEOUT_MS)).start();
			// The callback context stays with the monitoring thread, which reports through it
			// after execute has returned.
			return true;
		}
		// Returning false makes Cordova report the action as invalid to the page.
		return false;
	}
}
