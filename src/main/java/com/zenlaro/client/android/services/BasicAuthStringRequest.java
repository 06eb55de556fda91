/*
 * Volley request that sends a body, attaches an HTTP Basic Authorization header built from the
 * stored credentials, and returns the response body as a decoded String with cache metadata taken
 * from the response headers.
 */
package com.zenlaro.client.android.services;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class BasicAuthStringRequest extends JsonRequest<String> {

    /**
     * Credential text appended after the "Basic " prefix as given, with no further encoding.
     */
    public final String credentials;

    public BasicAuthStringRequest(EventService eventService, int method, String url, String requestBody, Response.Listener listener, Response.ErrorListener errorListener, String credentials) {
        super(method, url, requestBody, listener, errorListener);
        this.credentials = credentials;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A fresh map replaces any default headers, so Authorization is the only header this
        // request adds.
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "Basic " + credentials);
        return params;
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Reached when the charset named by the response headers is not supported; the body is
            // then decoded with the platform default charset.
            parsed = new String(response.data, Charset.defaultCharset());
        }

        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

}
