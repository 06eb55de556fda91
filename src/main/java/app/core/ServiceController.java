/*
 * Restarts the token service and reschedules push alarms when session data is refreshed.
 */
package app.core;

import android.content.Context;
import android.content.Intent;

import app.push.PushAlarmHelper;
import app.util3.StringUtils2;

import com.zenlaro.client.android.services.AuthTokenService;

import java.net.DatagramSocket;

public class ServiceController
{
	public final Context context;
	public DatagramSocket socket = null;
	public boolean active = false;

	public ServiceController(Context context)
	{
		this.context = context;
	}

	/**
	 * Stops and then starts the token service only for a positive tenant id and a non-empty
	 * client. The push config is saved in every case. The alarm is cancelled and rescheduled only
	 * when the push listener is active, the id is non-zero and the client is non-empty.
	 */
	public void refreshSession(long tenantId, long tenantBits, String client, int networkIn, int networkOut)
	{	
		if(tenantId > 0 && !StringUtils2.isNullOrEmpty(client))
		{
			context.stopService(new Intent(context, AuthTokenService.class));
			context.startService(new Intent(context, AuthTokenService.class));
		}

		PushAlarmHelper.savePushConfig(context, tenantBits, client, tenantId, networkIn, networkOut);

		if(PushAlarmHelper.isListenerActive(context) && tenantId != 0 && !StringUtils2.isNullOrEmpty(client))
		{
		PushAlarmHelper.cancelAlarm(context);
		PushAlarmHelper.scheduleRepeatingAlarm(context, 0, false);
		}
	}
}
