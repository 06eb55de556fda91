/*
 * String request that adds HTTP Basic authorization built from an already encoded credential
 * string.
 */
package app.external;

import com.zenlaro.client.android.services.AuthTokenService;

import java.util.HashMap;
import java.util.Map;

public class BasicAuthRequest extends com.android.volley.toolbox.StringRequest {

    public final String credentials;

    public BasicAuthRequest(AuthTokenService service, int method, String url,
                            com.android.volley.Response.Listener r,
                            com.android.volley.Response.ErrorListener errorListener,
                            String credentials) {
        super(method, url, r, errorListener);
        this.credentials = credentials;
    }

    @Override
    public Map<String, String> getHeaders()
    {
        // Returns a fresh map holding only the Authorization header. The credentials go in
        // verbatim after "Basic ", so they must already be Base64-encoded.
        Map<String,String> headers = new HashMap<>();
        headers.put("Authorization", "Basic " + credentials);
        return headers;
    }
}
