/*
 * Wraps a permission rationale dialog in a Runnable so it can be posted to the UI thread. run
 * builds a PermissionAlertDialog from the stored activity, permissions, message, request code and
 * callback, and shows it.
 */
package app.permission;

import android.app.Activity;

import dialog.PermissionAlertDialog;

public class PermissionRationaleRunnable implements Runnable {
    public final Activity activity;
    public final String message;
    public final PermissionCallback callback;
    public final String[] permissions;
    public final int requestCode;

    public PermissionRationaleRunnable(final Activity activity, final String[] permissions, final String message, final int requestCode, final PermissionCallback callback) {
        this.activity = activity;
        this.permissions = permissions;
        this.message = message;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A fresh dialog is built on every run, so running the same instance twice shows two
        // dialogs.
        new PermissionAlertDialog(this.activity, this.permissions, this.message, this.requestCode, this.callback).show();
    }
}
