/*
 * Checks how PermissionRequester reports a permission request back through a callback. A
 * permission the app already holds must be reported as granted at once, with no request made. A
 * missing one must be requested from the activity and answered only when the activity's
 * onRequestPermissionsResult runs. Each test records the callback's answers in order in the shared
 * calls list and checks their text and count.
 */
package app.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import app.client.BaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;

/** The permission requests that the camera, location and barcode screens make through the activity. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {

    /**
     * A concrete BaseActivity subclass that Robolectric can build, so permission results pass
     * through BaseActivity's own onRequestPermissionsResult.
     */
    public static class HostActivity extends BaseActivity {
    }

    /**
     * A fresh list for each test instance, so calls.get(0) is always the first answer of the
     * running test.
     */
    private final List<String> calls = new ArrayList<>();
    private final PermissionCallback callback = new PermissionCallback() {
        @Override
        public void allPermissionsGranted() {
            calls.add("granted");
        }

        @Override
        public void permissionsDenied(String[] permissions) {
            // Records only the first denied permission, which is enough to tell which request the
            // denial belongs to.
            calls.add("denied " + permissions[0]);
        }
    };

    @Test
    public void heldPermissionsAreReportedAtOnceAndDenialsAfterTheRequest() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // Camera is granted before the request, so the requester can answer "granted" without
        // asking, and calls.get(0) is set by the time requestPermissions returns.
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.CAMERA);

        PermissionRequester.requestPermissions(new String[] {Manifest.permission.CAMERA}, activity, null, callback);
        assertEquals("granted", calls.get(0));

        // The location permissions were not granted, so this time the requester must ask the
        // activity; the shadow records exactly which array it asked for.
        String[] location = PermissionRequester.LOCATION_PERMISSIONS;
        PermissionRequester.requestPermissions(location, activity, null, callback);
        assertArrayEquals(location, Shadows.shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Both location permissions come back denied; the callback fires only now, from inside the
        // activity's result method.
        activity.onRequestPermissionsResult(123, location,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("denied " + location[0], calls.get(1));
        // Exactly two answers: the denial is reported once, and no "granted" slips in for the
        // location request.
        assertEquals(2, calls.size());
    }

    @Test
    public void aCancelledRequestIsReportedAsADenial() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        PermissionRequester.requestPermissions(new String[] {Manifest.permission.CAMERA}, activity, null, callback);
        // Empty permission and result arrays, as Android delivers for a request that was cut off.
        // The callback still names CAMERA, so the requester reports the permissions it asked for,
        // not those in the result.
        activity.onRequestPermissionsResult(123, new String[0], new int[0]);
        assertEquals("denied " + Manifest.permission.CAMERA, calls.get(0));
    }
}
