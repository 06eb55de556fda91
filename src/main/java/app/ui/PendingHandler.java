/*
 * Android Handler with one public enabled flag that starts false.
 */
package app.ui;

import android.os.Handler;

public class PendingHandler extends Handler
{
    public boolean enabled = false;
}
