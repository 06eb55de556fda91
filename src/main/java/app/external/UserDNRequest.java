/*
 * String request for the user DN lookup. It authenticates with Basic credentials and sends a JSON
 * body that names the user either by id or by email.
 */
package app.external;

import app.util3.StringUtils2;
import com.zenlaro.client.android.services.UserDNService;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserDNRequest extends com.android.volley.toolbox.StringRequest
{
	public final UserDNService service;
	public final String credentials;

	public UserDNRequest(UserDNService service,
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
		// The id is used whenever StringUtils2.isEmpty reports it non-empty, so userId 17 gives
		// {"id": "17"}. Only an empty userId falls back to the email field.
		String postData = StringUtils2.isEmpty(this.service.userId)
			? "{\"email\": " + JSONObject.quote(this.service.email) + "}"
			: "{\"id\": " + JSONObject.quote(this.service.userId) + "}";
		return postData.getBytes(Charset.defaultCharset());
	}

	@Override
	public Map<String, String> getHeaders()
	{
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Basic " + this.credentials);
		return headers;
	}
}
