package app.external;

import com.zenlaro.client.android.services.AuthTokenService;

import java.util.HashMap;
import java.util.Map;

public class BasicAuthRequest extends g0.k_2 {

    public final String credentials;

    public BasicAuthRequest(AuthTokenService service, int method, String url,
                            f0.q_2.b_2 r,
                            f0.q_2.a_2 errorListener,
                            String credentials) {
        super(method, url, r, errorListener);
        this.credentials = credentials;
    }

    @Override
    public Map<String, String> g()
    {
        Map<String,String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + credentials);
        return headers;
    }
}
