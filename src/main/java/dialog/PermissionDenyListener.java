/*
 * Negative-button handler for the permission alert: it reports the stored permissions to the
 * callback as denied, then dismisses the dialog.
 */
package dialog;

import android.content.DialogInterface;

import app.permission.PermissionCallback;

public class PermissionDenyListener implements DialogInterface.OnClickListener {

    public final PermissionCallback permissionCallback;
    public final String[] permissions;

    public PermissionDenyListener(final PermissionAlertDialog pad, final PermissionCallback permissionCallback, final String[] permissions) {

        this.permissionCallback = permissionCallback;
        this.permissions = permissions;
    }

    @Override
    public void onClick(final DialogInterface dialog, int which) {

        // The callback is told before the dialog closes.
        permissionCallback.permissionsDenied(permissions);
        dialog.dismiss();
    }
}
