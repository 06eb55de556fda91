package app.external;

import com.zenlaro.client.android.services.AuthTokenService;

import f0.u_2;

public class AuthTokenErrorHandler implements f0.q_2.a_2 {

    public final AuthTokenService service;

    public AuthTokenErrorHandler(AuthTokenService service) {
        this.service = service;
    }

    @Override
    public void a(u_2 httpError) {
        if (httpError != null) {
            f0.l_2 r = httpError.c;
            if (r != null) {
                switch (r.a) {
                    // Not Found: retry after 3 hours
                    case 404:
                        service.refreshIntervalMs = 10800000;
                        break;
                }
            }
        }
    }
}
