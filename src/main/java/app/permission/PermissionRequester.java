/*
 * Requests Android runtime permissions and reports the outcome through a PermissionCallback. For a
 * BaseActivity it first installs a result listener on the activity, then asks the system only for
 * the permissions not yet held, always under request code 123. The listener splits the result into
 * granted and denied lists, may post a rationale dialog through PermissionRationaleRunnable, and
 * then calls the callback. Other activities only have their current permissions checked.
 */
package app.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import app.client.BaseActivity;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class PermissionRequester {

    public static final String[] LOCATION_PERMISSIONS = new String[]{
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
    };

    /**
     * Requests only the permissions not yet held; if all are held, the callback fires at once and
     * synchronously. Non-BaseActivity activities cannot prompt, so any permission not held is reported as denied.
     */
    public static void requestPermissions(final String[] permissions, final Activity activity, final String message, final PermissionCallback callback) {
        if (!(activity instanceof BaseActivity)) {
            for (final String permission : permissions) {
                // A result other than PERMISSION_GRANTED (0) ends the check at once, and the whole
                // input array is reported as denied, not just the missing permission.
                if (ContextCompat.checkSelfPermission(activity, permission) != 0) {
                    callback.permissionsDenied(permissions);
                    return;
                }
            }
            callback.allPermissionsGranted();
            return;
        }
        // The original array is captured here because the listener's own permissions parameter
        // hides the outer one.
        final String[] requestedPermissions = permissions;
        ((BaseActivity) activity).permissionListener = new ActivityCompat.OnRequestPermissionsResultCallback() {
            @Override
            public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
                // Ignores other request codes; an empty result array, such as a cancelled
                // request, is reported as a denial.
                if (requestCode != 123) {
                    return;
                }
                if (grantResults.length <= 0) {
                    callback.permissionsDenied(requestedPermissions);
                    return;
                }
                final ArrayList<String> grantedPermissions = new ArrayList<String>();
                final ArrayList<String> deniedPermissions = new ArrayList<String>();
                for (int i = 0; i < grantResults.length; ++i) {
                    // Each permission is paired with the grant result at the same position, so the
                    // loop relies on both arrays being in step.
                    final String permission = permissions[i];
                    final boolean isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    if (isGranted) {
                        grantedPermissions.add(permission);
                    } else {
                        deniedPermissions.add(permission);
                    }
                }
                // The same denied array goes to the rationale dialog and to permissionsDenied, so
                // both see only the permissions refused in this result.
                final String[] deniedArray = deniedPermissions.toArray(new String[deniedPermissions.size()]);
                boolean shouldExplain = false;
                // Show a rationale dialog for the first denied permission that asks for one
                for (final String permission2 : deniedPermissions) {
                    final int apiLevel = Build.VERSION.SDK_INT;
                    // A rationale is offered only on API 23 or later, and only when the activity
                    // reports that one should be shown for that permission.
                    if (Build.VERSION.SDK_INT < 23 || !activity.shouldShowRequestPermissionRationale(permission2)) {
                        continue;
                    }
                    // The dialog receives the callback and a null message. Setting shouldExplain
                    // keeps permissionsDenied from also being called below.
                    activity.runOnUiThread((Runnable) new PermissionRationaleRunnable(activity, deniedArray, null, 123, callback));
                    shouldExplain = true;
                    break;
                }
                // With a mixed result, for example A granted and B denied with no rationale, this
                // branch is skipped and only permissionsDenied([B]) runs.
                if (grantedPermissions.size() > 0 && deniedPermissions.size() == 0) {
                    callback.allPermissionsGranted();
                }
                // When every permission is denied and a rationale dialog was posted, this method
                // calls neither callback method and leaves the outcome to the dialog.
                if (deniedPermissions.size() > 0 && !shouldExplain) {
                    callback.permissionsDenied(deniedArray);
                }
            }
        };
        // The listener is installed before this check, so it is already in place when the system
        // delivers a result.
        final ArrayList<String> checkList = new ArrayList<String>();
        for (final String permission : permissions) {
            final boolean isGranted = ContextCompat.checkSelfPermission(activity, permission) == 0;
            if (!isGranted) {
                checkList.add(permission);
            }
        }
        final String[] deniedArray = checkList.toArray(new String[checkList.size()]);
        // Only the missing permissions are requested. If fine location is held and coarse is not,
        // only coarse is asked for.
        if (checkList.size() > 0) {
            ActivityCompat.requestPermissions(activity, deniedArray, 123);
        }
        else {
            callback.allPermissionsGranted();
        }
    }
}
