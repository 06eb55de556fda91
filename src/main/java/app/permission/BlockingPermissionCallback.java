package app.permission;

import android.app.Activity;

public class BlockingPermissionCallback implements PermissionCallback {
    /**
     * Written by the callback thread and read by the polling loop; volatile so the loop sees the
     * update and the value of granted written before it.
     */
    public volatile boolean done = false;
    public boolean granted = false;

    /**
     * Blocks the calling thread until a result arrives, so it must not run on the UI thread, which
     * delivers the result. Interrupts are swallowed and polling continues every 50 ms.
     */
    public static boolean requestPermissionsBlocking(final String[] permissions, final Activity activity) {
        final BlockingPermissionCallback callback = new BlockingPermissionCallback();
        PermissionRequester.requestPermissions(permissions, activity, null, callback);
        // Poll until the callback has reported a result
        while (!callback.done) {
            try {
                Thread.sleep(50L);
            } catch (final InterruptedException ignored) {
            }
        }
        return callback.granted;
    }

    @Override
    public void allPermissionsGranted() {
        this.granted = true;
        this.done = true;
    }

    @Override
    public void permissionsDenied(final String[] permissions) {
        this.granted = false;
        this.done = true;
    }
}
