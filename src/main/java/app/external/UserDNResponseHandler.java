package app.external;

import com.zenlaro.client.android.services.UserDNService;

import f0.u_2;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDNResponseHandler implements f0.q_2.a_2
{

	public final UserDNService service;

	public UserDNResponseHandler(UserDNService service)
	{
		this.service = service;
	}

	@Override
	public void a(u_2 httpError)
	{
		try
		{
			String eventMessage = UserDNService.buildErrorJson(this.service, httpError);
			JSONObject eventData = new JSONObject();
			eventData.put("extEventData", eventMessage);
			this.service.sendEvent(eventData);
		} 
		catch (JSONException e)
		{
		}
	}
}
