package com.zenlaro.client.android.services;

import f0.q_2;
import f0.u_2;

/**
 * Receives request errors; the callback is not notified of failures.
 */
public class EventErrorListener implements q_2.a_2 {

    public final EventService.PublishCallback listener;

    public EventErrorListener(EventService eventService, EventService.PublishCallback listener) {
        this.listener = listener;
    }

    @Override
    public void a(u_2 error) {
        String msg = error.getMessage();
    }
}
