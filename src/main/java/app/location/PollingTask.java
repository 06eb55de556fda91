/*
 * Repeatedly calls update on a GpsTracker with that tracker's own updateState, holding the
 * tracker's monitor during each call. Between calls it sleeps for pollInterval milliseconds, and
 * it stops once the task is cancelled.
 */
package app.location;

import android.os.AsyncTask;

public class PollingTask extends AsyncTask
{
    public GpsTracker tracker;

    @Override
    public Object doInBackground(Object[] param)
    {
        // The params array must be a GpsTracker[] at runtime, otherwise the cast throws
        // ClassCastException; only its first element is used.
        this.tracker = ((GpsTracker[])param)[0];

        while (!isCancelled())
        {
            synchronized (this.tracker)
            {
                  this.tracker.update(this.tracker.updateState);
            }

            try
            {
                // An interrupt only ends the sleep early, after which the loop checks isCancelled
                // again, so cancel(true) stops the task promptly.
                Thread.sleep(this.tracker.pollInterval);
            }
            catch(InterruptedException exx)
            {
            }
        }
        return null;
    }
}
