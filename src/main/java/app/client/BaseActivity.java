/*
 * Base for the app's activities that wraps the context with ViewPump and forwards activity results
 * and permission results to optional listener fields after the default handling has run.
 */
package app.client;

import androidx.appcompat.app.AppCompatActivity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Only one listener of each kind is held: assigning a new one replaces the previous one, and
     * null turns forwarding off.
     */
    public PreferenceManager.OnActivityResultListener activityResultListener;
    public ActivityCompat.OnRequestPermissionsResultCallback permissionListener;

    @Override
    public void attachBaseContext(Context base) {
        // Every subclass gets its base context through ViewPumpContextWrapper.wrap.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first so that fragments still get the result before the listener
        // does.
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionListener != null) {
            permissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


}
