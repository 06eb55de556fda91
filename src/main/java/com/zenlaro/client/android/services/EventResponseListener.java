package com.zenlaro.client.android.services;

import f0.q_2;

/**
 * Reports success to the callback for any response; the response text is not inspected.
 */
public class EventResponseListener implements q_2.b_2 {

    public final EventService.PublishCallback listener;

    public EventResponseListener(EventService eventService, EventService.PublishCallback listener) {
        this.listener = listener;
    }

    @Override
    public void a(Object response) {
        // The cast fails if listener is not an EventCallback.
        String txt = (String) response;
        ((EventService.EventCallback) listener).onResult(true);
    }
}
