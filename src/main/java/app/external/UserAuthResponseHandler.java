package app.external;

import com.zenlaro.client.android.services.UserAuthService;

import f0.u_2;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthResponseHandler implements f0.q_2.a_2
{

	public final UserAuthService service;

	public UserAuthResponseHandler(UserAuthService service)
	{
		this.service = service;
	}

	@Override
	public void a(u_2 httpError)
	{
		try
		{
			String eventMessage = UserAuthService.readResponseBody(service, httpError);
			JSONObject eventData = new JSONObject();
			eventData.put("extEventData", eventMessage);
			service.sendEvent(eventData);
		} 
		catch (JSONException e)
		{
		}
	}
}
