package app.external;

import com.zenlaro.client.android.services.UserAuthService;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserAuthRequest extends g0.k_2
{

	public final UserAuthService service;
	public final String credentials;

	public UserAuthRequest(UserAuthService service,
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
		String postData = "{\"id\": " + JSONObject.quote(service.userId) + ",\"password\": " + JSONObject.quote(service.password) + "}";
		return postData.getBytes(Charset.defaultCharset());
	}

	@Override
	public Map<String, String> g()
	{
		Map<String, String> headers = new HashMap<>();
		headers.put("Authorization", "Basic " + credentials);
		return headers;
	}
}
