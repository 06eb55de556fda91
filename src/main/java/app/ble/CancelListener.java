/*
 * Handles the dialog's cancel click by doing nothing; the constructor accepts the client but keeps
 * no reference to it.
 */
package app.ble;

import android.content.DialogInterface;

public class CancelListener implements DialogInterface.OnClickListener {
    public CancelListener(BleClient owner) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
