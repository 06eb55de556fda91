/*
 * External event handler that looks up a directory user by ID or email. An incoming event updates
 * userId and email; if both are empty it replies with a 400 error event, otherwise it starts a
 * UserDNFetchTask on a new thread with this instance. getDnUrl picks the endpoint path, preferring
 * the ID lookup, and buildErrorJson turns a Volley error into a JSON string holding the status
 * code, message and response body.
 */
package com.zenlaro.client.android.services;

import android.util.Log;

import app.external.ExternalEventService;
import app.external.UserDNFetchTask;
import app.util3.StringUtils2;

import com.android.volley.VolleyError;

import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class UserDNService extends ExternalEventService {

    private static final String TAG = "UserDNService";
    public static final int DEFAULT_VALUE = 0;
    private static final String URL_SUFFIX = "/auth/ldap/get-aduser-by-id";
    private static final String EMAIL_URL_SUFFIX = "/auth/ldap/get-aduser-by-email";
    public String userId = "";
    public String email = "";

    public UserDNService() {
    }

    @Override
    public void onEventReceived(JSONObject data) {
        try {
            if (data.has("id")) {
                userId = String.valueOf(data.get("id"));
            }
            if (data.has("email")) {
                email = data.getString("email");
            }
        } catch (Exception e) {
            // Missing or invalid fields keep their previous values
        }

        // The concatenation is empty only when both fields are empty, so either value alone is
        // enough to proceed.
        if (StringUtils2.isEmpty(userId + email)) {
            // Provide error if we have neither user ID nor email and exit
            try {
                JSONObject errorJsonResponse = new JSONObject();
                errorJsonResponse.put("errorCode", 400);
                errorJsonResponse.put("errorMessage", "Neither user id nor email is defined!");
                errorJsonResponse.put("responseData", "");
                sendEvent(new JSONObject().put("extEventData", errorJsonResponse.toString()));
            } catch (Exception e) {
                Log.e(TAG, "Couldn't send error message: " + e);
            }
        } else {
            new Thread(new UserDNFetchTask(this)).start();
        }

    }

    public final String getDnUrl(URL orgURL) {
        String baseUrl = orgURL.getProtocol() + "://" + orgURL.getHost();
        if (orgURL.getPort() != -1)
            baseUrl += ":" + orgURL.getPort();
        // userId wins when both are set, and with neither set only the base URL is returned; a
        // port-less orgURL with only an email gives scheme, host and
        // /auth/ldap/get-aduser-by-email.
        if (!StringUtils2.isEmpty(userId))
            baseUrl += URL_SUFFIX;
        else if (!StringUtils2.isEmpty(email)) {
            baseUrl += EMAIL_URL_SUFFIX;
        }
        return baseUrl;
    }

    public static String buildErrorJson(UserDNService userDNService, VolleyError error) {
        JSONObject errorJsonResponse = null;
        String errorResponseAsJsonString = "";
        try {
            // Read first: an error without networkResponse throws here, is logged, and the method
            // returns an empty string.
            int errorCode = error.networkResponse.statusCode;

            // Error message
            String errorMessage = "";
            if (error.getLocalizedMessage() != null) {
                errorMessage = error.getLocalizedMessage();
            }

            // Error response data
            String errorResponseData = "";
            if (error.networkResponse.data != null)
                errorResponseData = new String(error.networkResponse.data, Charset.defaultCharset());

            errorJsonResponse = new JSONObject();
            errorJsonResponse.put("errorCode", errorCode);
            errorJsonResponse.put("errorMessage", errorMessage);
            errorJsonResponse.put("responseData", errorResponseData);

            // Assigned only after every field is set, so any failure above returns the empty
            // string instead of partial JSON.
            errorResponseAsJsonString = errorJsonResponse.toString();
        } catch (Exception ex){
            Log.e(TAG, "Exception: " + ex);
        }
        return errorResponseAsJsonString;
    }

}
