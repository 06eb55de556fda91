/*
 * String request for user authentication. It sends Basic credentials in the header and the
 * service's userId and password as a JSON body.
 */
package app.external;

import com.zenlaro.client.android.services.UserAuthService;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserAuthRequest extends com.android.volley.toolbox.StringRequest
{

	public final UserAuthService service;
	public final String credentials;

	public UserAuthRequest(UserAuthService service,
					int method, String url,
					com.android.volley.Response.Listener r,
					com.android.volley.Response.ErrorListener errorListener,
					String credentials)
	{
		super(method, url, r, errorListener);

		this.service = service;
		this.credentials = credentials;
	}

	@Override
	public byte[] getBody() throws com.android.volley.AuthFailureError
	{
		// quote escapes each value into a single JSON string. For example, userId u1 and password
		// p"x give {"id": "u1","password": "p\"x"}; the values are read from the service whenever
		// the body is requested.
		String postData = "{\"id\": " + JSONObject.quote(service.userId) + ",\"password\": " + JSONObject.quote(service.password) + "}";
		return postData.getBytes(Charset.defaultCharset());
	}

	@Override
	public Map<String, String> getHeaders()
	{
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Basic " + credentials);
		return headers;
	}
}
