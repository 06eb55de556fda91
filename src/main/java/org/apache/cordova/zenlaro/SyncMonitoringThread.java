/*
 * Runs a polling loop that reports sync progress to a Cordova callback. On each tick it sleeps for
 * the reporting interval and then asks the SyncManager whether it is idle. While busy, it sends
 * the mapped state, the status text and the messages, keeping the callback open. Once idle, it
 * sends a final "finished" result that closes the callback and ends the loop.
 */
package org.apache.cordova.zenlaro;

import java.util.Arrays;
import java.util.Hashtable;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

import app.sync.SyncManager;

public class SyncMonitoringThread implements Runnable {

	/**
	 * Set when run starts and cleared only when the manager reports idle.
	 */
	private boolean _running;
	private final SyncManager _syncManager;
	private final CallbackContext _callbackContext;
	private final long _reportingTimeoutMS;

	public SyncMonitoringThread(CallbackContext aCallbackContext, SyncManager aSyncManager, long aReportingTimeoutMS) {
		_callbackContext = aCallbackContext;
		_syncManager = aSyncManager;
		_reportingTimeoutMS = aReportingTimeoutMS;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		_running = true;
		while (_running) {
			try {
				// The first report comes after one full interval. An interrupt is swallowed, so
				// only the idle check ends the loop.
				Thread.sleep(_reportingTimeoutMS, 0);
			} catch (InterruptedException e) {
				// just continue
			}

			if (_syncManager.isIdle()) {
				_running = false;
				Hashtable<String, String> tMap = new Hashtable<String, String>();
				// A keepCallback of false below makes this the last result the JavaScript side
				// receives.
				tMap.put("status", "finished");
				tMap.put("text", _syncManager.getStatusText(true));
				// Arrays.toString renders the messages as text, for example "[a, b]", or "null"
				// for a null array.
				tMap.put("messages", Arrays.toString(_syncManager.getMessages()));
				JSONObject tJSON = TypeHelper.getJSONObject(tMap);
				PluginResult tPluginResult = new PluginResult(PluginResult.Status.OK, tJSON);
				tPluginResult.setKeepCallback(false);
				_callbackContext.sendPluginResult(tPluginResult);
			} else {
				Hashtable<String, String> tMap = new Hashtable<String, String>();
				tMap.put("status", getStatusText(_syncManager.state));
				tMap.put("text", _syncManager.getStatusText(false));
				tMap.put("messages", Arrays.toString(_syncManager.getMessages()));
				JSONObject tJSON = TypeHelper.getJSONObject(tMap);
				PluginResult tPluginResult = new PluginResult(PluginResult.Status.OK, tJSON);
				// Keeping the callback lets later ticks deliver further results to the same
				// JavaScript callback.
				tPluginResult.setKeepCallback(true);
				_callbackContext.sendPluginResult(tPluginResult);
			}
		}
	}

	/**
	 * Maps a sync state code to its status text.
	 */
	private String getStatusText(int syncState) {
		// Any code not listed yields the literal string "unkwown", spelled as shown.
		switch (syncState) {
		case 0:
			return "nosync";
		case 2:
			return "initiating";
		case 3:
			return "prepareupload";
		case 4:
			return "connecting";
		case 1:
			return "started";
		case 6:
			return "download";
		case 7:
			return "wait";
		case 266:
			return "success";
		case 276:
			return "aborted";
		case 798:
			return "error";
		case 802:
			return "error_url";
		case 800:
			return "error_notconnect";
		case 799:
			return "error_httpnotok";
		case 801:
			return "error_request";
		case 803:
			return "error_redirect";
		}
		return "unkwown";
	}
}
