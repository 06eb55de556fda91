package app.external;

import app.util3.StringUtils2;
import com.zenlaro.client.android.services.UserDNService;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserDNRequest extends g0.k_2
{
	public final UserDNService service;
	public final String credentials;

	public UserDNRequest(UserDNService service,
	              int method, String url,
	              f0.q_2.b_2 r,
	              f0.q_2.a_2 errorListener,
	              String credentials)
	{
		super(method, url, r, errorListener);

		this.service = service;
		this.credentials = credentials;
	}

	@Override
	public byte[] d() throws f0.a_2
	{
		String postData = StringUtils2.isEmpty(this.service.userId)
			? "{\"email\": " + JSONObject.quote(this.service.email) + "}"
			: "{\"id\": " + JSONObject.quote(this.service.userId) + "}";
		return postData.getBytes(Charset.defaultCharset());
	}

	@Override
	public Map<String, String> g()
	{
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Basic " + this.credentials);
		return headers;
	}
}
