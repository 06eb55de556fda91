/*
 * Base for foreground services that get an event as a JSON intent extra, bind back to the calling
 * app's event service and message it. onStartCommand parses the event and starts the bind. Once
 * ExternalServiceConnection reports the connection, serviceMessenger is set and the subclass's
 * onEventReceived runs with the parsed event. Replies go out through sendEvent, which returns
 * early while disconnected is set after an unbind or destroy.
 */
package app.external;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ExternalEventService extends ForegroundWorkerService {
	public abstract void onEventReceived(JSONObject ed);

	public ServiceConnection connection;
	public Messenger replyMessenger = null;
	public Messenger serviceMessenger = null;
	public JSONObject eventJson;
	public String jsonExtra = "";
	/**
	 * Sent as the what code of every outgoing message; stays 0 if the event names no source.
	 */
	public int eventSourceId = 0;
	public boolean disconnected = false;

	/**
	 * Sends a JSON data packet to the bound external service.
	 * 
	 * @param dataJSON
	 *            JSON data
	 */
	public void sendEvent(JSONObject dataJSON) {
		if (disconnected) {
			return;
		}
		try {
			Bundle bundle = new Bundle();
			bundle.putString("JSON", dataJSON.toString());
			Message msg = Message.obtain();
			msg.what = this.eventSourceId;
			// Only the low 32 bits of the millisecond clock fit in arg1, so the value wraps and
			// can be negative.
			msg.arg1 = (int) System.currentTimeMillis();
			msg.replyTo = this.replyMessenger;
			msg.setData(bundle);
			this.serviceMessenger.send(msg);
		} catch (Exception e) {
			Log.e("ExternalService", e.getMessage());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		connection = new ExternalServiceConnection();
		replyMessenger = new Messenger(new ExternalReplyHandler());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set before unbinding so a sendEvent during teardown returns early; unbind is tried only
		// once a connection has supplied serviceMessenger.
		this.disconnected = true;
		try {
			if (this.serviceMessenger != null) {
				unbindService(connection);
			}
		} catch (Exception e) {
			Log.e("ExternalService", "Exception in onDestroy: " + e);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.disconnected = false;
		if (intent != null) {
			this.jsonExtra = intent.getStringExtra("JSON");
			if (this.jsonExtra != null) {
				try {
					this.eventJson = new JSONObject(this.jsonExtra);
					if (this.eventJson.has("evtSrcId")) {
						this.eventSourceId = this.eventJson.getInt("evtSrcId");
					}
					// Checked after evtSrcId, so when both keys exist externalEventId wins.
					if (this.eventJson.has("externalEventId")) {
						this.eventSourceId = this.eventJson.getInt("externalEventId");
					}
					// Bind to the event service of the calling app
					String appId = intent.getStringExtra("callerAppID");
					Intent i = new Intent("com.zenlaro.client.android.EXT_EVENT");
					i.setPackage(appId);
					// BIND_AUTO_CREATE starts the caller's service if needed. The event reaches
					// the subclass only later, from onServiceConnected.
					bindService(i, connection, Context.BIND_AUTO_CREATE);

				} catch (JSONException e) {
					Log.e("ExternalService", "Exception: " + e.toString());
				}
			}
		}
		// The base class posts the start id to its worker thread. START_STICKY lets the system
		// restart the service with a null intent, which the check above tolerates.
		super.onStartCommand(intent, flags, startId);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Handles the replies of the bound service.
	 */
	public static class ExternalReplyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			int eventResultId = msg.arg1;
		}

	}

	/**
	 * ServiceConnection gets called when Binding is done.
	 */
	public class ExternalServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName arg0, IBinder service) {
			disconnected = false;
			serviceMessenger = new Messenger(service);
			// Ready for data exchange: pass the received event on
			onEventReceived(eventJson);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// With the messenger cleared and the flag set, sendEvent returns early until a new
			// connection arrives.
			disconnected = true;
			serviceMessenger = null;
		}

	}
}
