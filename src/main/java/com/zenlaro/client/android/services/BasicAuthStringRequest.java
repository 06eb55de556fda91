package com.zenlaro.client.android.services;

import f0.l_2;
import f0.q_2;

import g0.e_2;
import g0.h_2;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * String request that sends the given credentials as a Basic Authorization header.
 */
public class BasicAuthStringRequest extends h_2<String> {

    public final String credentials;

    public BasicAuthStringRequest(EventService eventService, int method, String url, String requestBody, q_2.b_2 listener, q_2.a_2 errorListener, String credentials) {
        super(method, url, requestBody, listener, errorListener);
        this.credentials = credentials;
    }

    @Override
    public Map<String, String> g() {
        // Replaces rather than extends the default headers, so only Authorization is sent.
        Map<String, String> params = new HashMap<>();
        params.put("Authorization", "Basic " + credentials);
        return params;
    }

    @Override
    public q_2<String> n(l_2 response) {
        String parsed;
        try {
            // Decodes with the charset named in the response headers, falling back to the platform
            // default if that charset is unsupported.
            parsed = new String(response.b, e_2.c(response.c));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.b, Charset.defaultCharset());
        }

        return new q_2<>(parsed, e_2.b(response));
    }

}
