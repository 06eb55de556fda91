/*
 * Runs on the background thread started by ServiceResponseStream.close(). It does nothing but
 * repost the stop to the main looper, where StopServiceOnMainThread calls stopService with this
 * task's context and intent.
 */
package app.service.connection;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class StopServiceTask implements Runnable {
    public final Context context;
    public final Intent intent;

    public StopServiceTask(ServiceResponseStream stream, Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        new Handler(Looper.getMainLooper()).post(new StopServiceOnMainThread(this));
    }
}
