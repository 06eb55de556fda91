/*
 * Turns a failed user auth request into an event for the caller. The text from
 * UserAuthService.readResponseBody goes out under the same extEventData key that successes use.
 */
package app.external;

import com.zenlaro.client.android.services.UserAuthService;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuthResponseHandler implements com.android.volley.Response.ErrorListener
{

	public final UserAuthService service;

	public UserAuthResponseHandler(UserAuthService service)
	{
		this.service = service;
	}

	@Override
	public void onErrorResponse(VolleyError httpError)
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
