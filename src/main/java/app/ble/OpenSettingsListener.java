/*
 * Opens the system location settings from the client's activity; request code 2 identifies the
 * returning result in the activity's onActivityResult.
 */
package app.ble;

import android.content.DialogInterface;
import android.content.Intent;

public class OpenSettingsListener implements DialogInterface.OnClickListener {
    public final BleClient owner;

    public OpenSettingsListener(BleClient owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        owner.activity.startActivityForResult(intent, 2);
    }
}
