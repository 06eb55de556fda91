/*
 * Reports a failed user DN request to the caller. The message from UserDNService.buildErrorJson
 * goes out under extEventData, just like a successful response.
 */
package app.external;

import com.zenlaro.client.android.services.UserDNService;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDNResponseHandler implements com.android.volley.Response.ErrorListener
{

	public final UserDNService service;

	public UserDNResponseHandler(UserDNService service)
	{
		this.service = service;
	}

	@Override
	public void onErrorResponse(VolleyError httpError)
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
