/*
 * Non-cancelable alert with a fixed English title, message and a single negative EXIT button,
 * telling the user the app cannot run on a rooted or emulated device. EXIT goes to
 * ExitClickListener, which dismisses the dialog and ends the process. Since the dialog is not
 * cancelable, the back key does not close it, so EXIT is its only exit.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.zenlaro.client.android.app.R;

public class RootedDeviceDialog extends AlertDialog
{
    public RootedDeviceDialog(Context context)
    {
        super(context, R.style.PermissionAlertTheme);
        setCancelable(false);

        final String title = "ERROR";
        final String exit = "EXIT";
        String message = "It seems that your device has been rooted or emulated. \n\nOperating system of the rooted or emulated device can be modified to provide privileged access and expose it to potential malware threats. \n\nFieldlink application cannot run on this device, as it could compromise the security of your data.";

        setButton(DialogInterface.BUTTON_NEGATIVE, exit, new ExitClickListener(this));

        // The getDrawable overload taking a theme needs API 21; older versions use the one without
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setIcon(getContext().getResources().getDrawable(R.drawable.i477, getContext().getTheme()));
        else setIcon(getContext().getResources().getDrawable(R.drawable.i477));

        setMessage(message);
        setTitle(title);
    }
}
