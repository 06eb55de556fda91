/*
 * Volley success listener that treats the response as a String and reports success by calling the
 * stored publish callback's onComplete with true.
 */
package com.zenlaro.client.android.services;

import com.android.volley.Response;

public class EventResponseListener implements Response.Listener {

    public final EventService.PublishCallback listener;

    public EventResponseListener(EventService eventService, EventService.PublishCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onResponse(Object response) {
        // The cast throws ClassCastException if the request delivered anything other than a
        // String.
        String txt = (String) response;
        listener.onComplete(true);
    }
}
