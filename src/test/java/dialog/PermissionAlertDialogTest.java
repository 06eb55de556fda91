/*
 * Tests what happens when a location permission is denied and the platform asks for a rationale.
 * The test builds the main activity, starts a request through PermissionRequester with a callback
 * that records each call as text, then delivers a denial of both permissions. The rationale dialog
 * must show first, with no callback yet. Cancelling it must report the denial exactly once and
 * close the dialog.
 */
package dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.zenlaro.client.android.app.ZenlaroClientMain43;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.permission.PermissionCallback;
import app.permission.PermissionRequester;

/** A denied permission that asks for a rationale: the dialog explains it and reports the denial once the user cancels. */
@RunWith(RobolectricTestRunner.class)
public class PermissionAlertDialogTest {

    @Test
    public void aDenialThatNeedsARationaleIsReportedFromTheDialog() {
        ZenlaroClientMain43 activity = Robolectric.buildActivity(ZenlaroClientMain43.class).setup().get();
        // Each callback call appends one entry, so the final list shows both which callback ran
        // and how many times.
        final List<String> calls = new ArrayList<>();
        String[] location = PermissionRequester.LOCATION_PERMISSIONS;
        // Marking the first location permission as needing a rationale makes the requester show
        // PermissionAlertDialog rather than report the denial at once.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(location[0], true);

        PermissionRequester.requestPermissions(location, activity, null, new PermissionCallback() {
            @Override
            public void allPermissionsGranted() {
                calls.add("granted");
            }

            @Override
            public void permissionsDenied(String[] permissions) {
                calls.add("denied " + permissions.length);
            }
        });
        // This feeds the activity a denial of both permissions, the way the platform would answer
        // the request.
        activity.onRequestPermissionsResult(123, location,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PermissionAlertDialog);
        assertTrue(dialog.isShowing());
        // While the dialog is open, neither callback has been called yet.
        assertTrue(calls.isEmpty());

        // The negative button closes the dialog and produces a single denial naming two
        // permissions, as the list text "[denied 2]" shows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[denied 2]", calls.toString());
        assertTrue(!dialog.isShowing());
    }
}
