/*
 * Non-cancelable alert that asks the user to allow permissions, with translated title, message and
 * buttons. OK hands the activity, permissions and request code to PermissionGrantListener, which
 * requests them; Cancel hands the permissions to PermissionDenyListener, which reports them denied
 * through the callback. A null message falls back to the translated missing-app-permission text.
 */
package dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.zenlaro.client.android.app.R;

import app.client.ClientProxy;
import app.core.Translator;
import app.permission.PermissionCallback;

public class PermissionAlertDialog extends AlertDialog {

    public PermissionAlertDialog(Activity activity, final String[] permissions, String message, final int requestCode, final PermissionCallback permissionCallback) {
        super(activity, R.style.PermissionAlertTheme);
        setCancelable(false);

        final Translator translations = ClientProxy.getInstance().helper;
        final String title = translations.getText("info-title");
        final String ok = translations.getText("command-ok");
        final String cancel = translations.getText("command-cancel");

        if (message == null) {
            message = translations.getText("missing-app-permission");
        }

        setButton(DialogInterface.BUTTON_POSITIVE, ok, new PermissionGrantListener(this, activity, permissions, requestCode));
        setButton(DialogInterface.BUTTON_NEGATIVE, cancel, new PermissionDenyListener(this, permissionCallback, permissions));

        // The getDrawable overload taking a theme exists only from API 21, so older versions use
        // the overload without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setIcon(getContext().getResources().getDrawable(R.drawable.i476, getContext().getTheme()));
        } else {
            setIcon(getContext().getResources().getDrawable(R.drawable.i476));
        }

        setMessage(message);
        setTitle(title);
    }
}
