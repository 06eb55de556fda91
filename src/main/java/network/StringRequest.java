package network;

import volley.CacheHeaders;
import volley.NetworkResponse;
import volley.Request;
import volley.Response;

import java.io.UnsupportedEncodingException;

/**
 * A canned request for retrieving the response body at a given URL as a String.
 */
public class StringRequest extends Request<String> {
    /**
     * Guards listener so delivery reads one consistent reference.
     */
    public final Object lock = new Object();
    public Response.ResponseListener<String> listener;

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request method to use
     * @param url           URL to fetch the string at
     * @param listener      Listener to receive the String response
     * @param errorListener Listener to receive errors
     */
    public StringRequest(int method, String url, Response.ResponseListener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    public void deliverResponse(String response) {
        Response.ResponseListener<String> sendResponse;
        // The listener is read under the lock but called outside it, so the callback never runs
        // while holding lock. A null listener drops the response.
        synchronized (lock) {
            sendResponse = listener;
        }
        if (sendResponse != null) {
            sendResponse.onResponse(response);
        }
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from the response headers. An unsupported one falls back to the
            // platform default charset.
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        // Cache metadata is derived from the same response headers.
        CacheHeaders.CacheEntry entry = HttpHeaderParser.parseCacheHeaders(response);
        return new Response<>(parsed, entry);
    }
}
