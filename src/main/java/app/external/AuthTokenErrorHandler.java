/*
 * Adjusts the shared refresh interval on the AuthTokenService when an auth token request fails.
 * Only a 404 response changes it.
 */
package app.external;

import com.zenlaro.client.android.services.AuthTokenService;

import com.android.volley.Response;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class AuthTokenErrorHandler implements Response.ErrorListener {

    public final AuthTokenService service;

    public AuthTokenErrorHandler(AuthTokenService service) {
        this.service = service;
    }

    @Override
    public void onErrorResponse(VolleyError httpError) {
        if (httpError != null) {
            NetworkResponse r = httpError.networkResponse;
            // Failures that never produced an HTTP response have no networkResponse, and non-404
            // statuses fall through, so both leave the current interval unchanged.
            if (r != null) {
                switch (r.statusCode) {
                    // Not Found: retry after 3 hours
                    case 404:
                        service.refreshIntervalMs = 10800000;
                        break;
                }
            }
        }
    }
}
