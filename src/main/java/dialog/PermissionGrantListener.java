/*
 * Positive-button handler for the permission alert: it asks the platform for the stored
 * permissions through ActivityCompat, so the result comes back to the activity under the stored
 * request code.
 */
package dialog;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

public class PermissionGrantListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final String[] permissions;
    public final int requestCode;

    public PermissionGrantListener(final PermissionAlertDialog pad, Activity activity, final String[] permissions, final int requestCode) {

        this.activity = activity;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // No explicit dismiss here; AlertDialog button clicks close the dialog after this handler
        // runs.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
