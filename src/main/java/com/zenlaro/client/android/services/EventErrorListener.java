/*
 * Volley error listener that keeps the publish callback it is given; on an error it reads the
 * message from the VolleyError.
 */
package com.zenlaro.client.android.services;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class EventErrorListener implements Response.ErrorListener {

    public final EventService.PublishCallback listener;

    public EventErrorListener(EventService eventService, EventService.PublishCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        String msg = error.getMessage();
    }
}
