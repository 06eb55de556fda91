package app.external;

import app.files3.FileUtils;
import com.zenlaro.client.android.services.AuthTokenService;

import java.io.File;

import org.json.JSONObject;

public class AuthTokenResponseHandler implements f0.q_2.b_2 {

    public final AuthTokenService service;

    public AuthTokenResponseHandler(AuthTokenService service) {
        this.service = service;
    }

    @Override
    public void a(Object o) {
        String response = (String) o;
        String token;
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
                f0.o_2.b(e, new StringBuilder("Couldn't create the auth token file. "), service.logTag);
            }
        }
    }
}
