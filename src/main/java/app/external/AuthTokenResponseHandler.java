/*
 * Handles a successful auth token response. It pulls the auth_token string out of the JSON body,
 * resets the service's refresh interval to three hours and writes the token to the service's token
 * file as UTF-8.
 */
package app.external;

import app.files3.FileUtils;
import com.zenlaro.client.android.services.AuthTokenService;

import java.io.File;

import org.json.JSONObject;

public class AuthTokenResponseHandler implements com.android.volley.Response.Listener {

    public final AuthTokenService service;

    public AuthTokenResponseHandler(AuthTokenService service) {
        this.service = service;
    }

    @Override
    public void onResponse(Object o) {
        String response = (String) o;
        String token;
        // A body that isn't JSON or lacks auth_token leaves token null, so nothing is written, yet
        // the interval below is still reset.
        try {
            token = new JSONObject(response).getString("auth_token");
        } catch (Exception e) {
            token = null;
        }
        // 3 hours
        service.refreshIntervalMs = 10800000;
        if (token != null) {
            try {
                File file = service.getTokenFile();
                FileUtils.writeBytes(file, token.getBytes("UTF-8"));
                file.deleteOnExit();
            } catch (Exception e) {
                logging.Logger.logException(e, new StringBuilder("Couldn't create the auth token file. "), service.logTag);
            }
        }
    }
}
