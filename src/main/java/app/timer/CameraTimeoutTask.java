/*
 * Connects a java.util.Timer thread to a Handler: run only posts the message code, so the screen's
 * reaction runs on the Handler's looper thread rather than on the timer thread.
 */
package app.timer;

import android.os.Handler;

import java.util.TimerTask;

/**
 * A timeout for the camera screens: when the timer fires, the handler gets an empty message with
 * the given code on its own thread.
 */
public class CameraTimeoutTask extends TimerTask {
    private final Handler handler;
    private final int what;

    public CameraTimeoutTask(Handler handler, int what) {
        this.handler = handler;
        this.what = what;
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(what);
    }
}
