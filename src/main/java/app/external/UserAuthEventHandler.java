/*
 * Forwards a successful user auth response to the caller. The raw body becomes the string value of
 * extEventData and is sent through the service's sendEvent.
 */
package app.external;

import com.zenlaro.client.android.services.UserAuthService;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthEventHandler implements com.android.volley.Response.Listener
{

	public final UserAuthService service;
	
	public UserAuthEventHandler(UserAuthService service)
	{
		this.service = service;
	}
	
	@Override
	public void onResponse(Object o)
	{
		String response = (String) o;
		try
		{
			JSONObject eventData = new JSONObject();
			eventData.put("extEventData", response);
			service.sendEvent(eventData);
		} 
		catch (JSONException e)
		{
		}
	}
}
