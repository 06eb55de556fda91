/*
 * Dialog button listener that dismisses the dialog, then ends the whole process with status 0
 * through System.exit.
 */
package dialog;

import android.content.DialogInterface;

public class ExitClickListener implements DialogInterface.OnClickListener
{

    public ExitClickListener(RootedDeviceDialog rootedDeviceDialog)
    {

    }

    @Override

    public void onClick(DialogInterface dialogInterface, int i)
    {
        dialogInterface.dismiss();
        System.exit(0);
    }
}
