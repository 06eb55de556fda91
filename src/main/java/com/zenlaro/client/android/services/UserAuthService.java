/*
 * External event handler that takes a user ID and password from an incoming JSON event, then
 * either replies with a 400 error event when no user ID is known or starts an AuthTokenFetchTask
 * on a new thread with this instance. getAuthUrl builds the authentication endpoint from an
 * organisation URL, and readResponseBody extracts the body of a failed Volley response.
 */
package com.zenlaro.client.android.services;

import android.util.Log;

import app.external.AuthTokenFetchTask;
import app.external.ExternalEventService;
import app.util3.StringUtils2;

import com.android.volley.VolleyError;

import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class UserAuthService extends ExternalEventService {

    private static final String TAG = "UserAuthService";
    public static final int DEFAULT_VALUE = 0;
    private static final String URL_SUFFIX = "/auth/ldap/authenticate";
    public String userId = "";
    public String password = "";

    public UserAuthService() {
    }

    @Override
    public void onEventReceived(JSONObject data) {
        try {
            if (data.has("id")) {
                // String.valueOf accepts numeric as well as string IDs, so 17 becomes "17".
                userId = String.valueOf(data.get("id"));
            }

            if (data.has("password")) {
                this.password = data.getString("password");
            }
        } catch (Exception e) {
            // Missing or invalid fields keep their previous values
        }

        if (StringUtils2.isEmpty(this.userId)) {
            // Provide error if we don't have user ID and exit
            try {
                JSONObject errorJsonResponse = new JSONObject();
                errorJsonResponse.put("errorCode", 400);
                errorJsonResponse.put("errorMessage", "Neither user id nor email is defined!");
                errorJsonResponse.put("searchResult", "");
                // The error object is sent as a JSON string under extEventData, not as a nested
                // object.
                sendEvent(new JSONObject().put("extEventData", errorJsonResponse.toString()));
            } catch (Exception e) {
                Log.e(TAG, "Couldn't send error message: " + e);
            }
        } else {
            // The fetch runs off the caller's thread and receives this service instance.
            new Thread(new AuthTokenFetchTask(this)).start();
        }

    }

    public final String getAuthUrl(URL orgURL) {
        // Keeps only the scheme, host and explicit port of orgURL, dropping its path and query,
        // then appends the authenticate path; a port of -1 means none was given.
        String urlStr = orgURL.getProtocol() + "://" + orgURL.getHost();
        if (orgURL.getPort() != -1)
            urlStr += ":" + orgURL.getPort();
        return urlStr + URL_SUFFIX;
    }

    public static String readResponseBody(UserAuthService userAuthService, VolleyError error) {
        try{
            // Decodes the body with the platform default charset; a null body, or an error with no
            // networkResponse (the exception is logged), yields an empty string.
            byte[] data = error.networkResponse.data;
            if (data != null)
                return new String(data, Charset.defaultCharset());
        } catch (Exception ex){
            Log.e(TAG, "Exception: " + ex);
        }
        return "";
    }

}
