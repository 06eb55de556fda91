/*
 * Passes a successful user DN response to the caller. The raw string is wrapped as extEventData in
 * a new JSON object and sent through the service's sendEvent, and a JSONException is dropped.
 */
package app.external;

import com.zenlaro.client.android.services.UserDNService;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDNEventHandler implements com.android.volley.Response.Listener
{
    public final UserDNService service;

    public UserDNEventHandler(UserDNService service)
    {
        this.service = service;
    }

    @Override
    public void onResponse(Object o)
    {
        String responseData = (String) o;
        try
        {
            JSONObject eventData = new JSONObject();
            eventData.put("extEventData", responseData);
            this.service.sendEvent(eventData);
        }
        catch (JSONException e)
        {
        }
    }
}
