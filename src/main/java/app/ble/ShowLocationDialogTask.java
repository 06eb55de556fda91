/*
 * Shows a dialog from the client's activity asking the user to turn on location for BLE scanning,
 * with a settings button and a cancel button.
 */
package app.ble;

import android.app.AlertDialog;
import android.util.Log;

/**
 * Shows a prompt that leads the user to the location settings.
 */
public class ShowLocationDialogTask implements Runnable {
    public final BleClient owner;

    public ShowLocationDialogTask(BleClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        BleClient client = owner;
        try {
            AlertDialog.Builder localBuilder = new AlertDialog.Builder(client.activity,
                    android.R.style.Theme_Material_Light_Dialog_Alert);
            // A new dialog is built only when none exists or the last one is no longer showing, so
            // repeated runs do not stack dialogs.
            if ((client.dialog == null) || (!client.dialog.isShowing())) {
                client.dialog = localBuilder.create();
                client.dialog.setTitle("PROMPT");
                client.dialog.setMessage("A current device needs to enable positioning function to run BLE scanning properly.");
                // -1 and -2 are the platform's positive and negative button ids.
                client.dialog.setButton(-1, "GO TO SETTINGS", new OpenSettingsListener(client));
                client.dialog.setButton(-2, "CANCEL", new CancelListener(client));
                client.dialog.setCancelable(true);
                client.dialog.show();
            }
        } catch (Exception e) {
            Log.e("BLE_TAG", Log.getStackTraceString(e));
        }
    }
}
