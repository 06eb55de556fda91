/*
 * Dialog showing a themed circular progress view, a title of up to ten lines ellipsized at the
 * end, and, only when a cancel listener is given, a cancel button. create builds, sizes and shows
 * it in one step, and updateTitle changes the text later.
 */
package app.ui3;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.zenlaro.client.android.app.R;

import app.client.ClientProxy;
import app.style.MetricsSource;
import app.style.Point2;
import app.style.ThemeProvider;
import app.table.Descriptor;
import app.ui.util.ViewStyles;
import logging.Logger;
import app.util3.StringUtils2;
import dialog.BaseDialog;
import dialog.MaxWidthLinearLayout;

public class ProgressDialog extends BaseDialog implements View.OnClickListener {

    public final Button cancelButton;
    public final TextView titleView;

    public ProgressDialog(String title, String cancelText, DialogInterface.OnCancelListener listener, ThemeProvider theme) {
        super(ClientProxy.getInstance().host);
        MetricsSource theme2 = theme.getMetrics();
        View view = Logger.inflate(R.layout.custom_progress_dialog, null);
        view.setBackgroundColor(theme.getMetrics().getHue());
        cancelButton = (Button) view.findViewById(R.id.CustomProgressDialogCancelButton);
        // Without a listener, the button is removed from the layout, and create makes the dialog
        // non-cancelable, so neither the button nor the back key cancels it.
        if (listener != null) {
            setOnCancelListener(listener);
            Descriptor shadow = theme.getShadow();
            ViewStyles.applyButtonStyleDefault(cancelButton, shadow.kind, shadow.offsets, shadow.range, (byte) 2, shadow.length);
            cancelButton.setText(StringUtils2.resolveText(cancelText, theme.isAntialiased()));
            cancelButton.setOnClickListener(this);
        } else {
            ((LinearLayout) view).removeView(cancelButton);
        }
        ((CircularProgressView) view.findViewById(R.id.progress_view)).setColor(theme2.getFrame());
        titleView = (TextView) view.findViewById(R.id.CustomProgressDialogTitle);
        titleView.setText(title);
        titleView.setMaxLines(10);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        ViewStyles.applyTextStyle(titleView, theme.getBounds());
        // The content sits in a MaxWidthLinearLayout given the smaller display side, and touches
        // are filtered while another window covers it.
        LinearLayout layout2 = new MaxWidthLinearLayout(getContext(), ClientProxy.getInstance().getSmallerDisplaySide());
        layout2.addView(view);
        setContentView(layout2);
        layout2.setFilterTouchesWhenObscured(true);
    }

    public static ProgressDialog create(String title, String cancelText, DialogInterface.OnCancelListener listener, ThemeProvider theme) {
        ProgressDialog progressDialog = new ProgressDialog(title, cancelText, listener, theme);
        // The window is sized to wrap its content before the dialog is shown.
        progressDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressDialog.setCancelable(listener != null);
        progressDialog.show();
        return progressDialog;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onClick(View view) {
        // Dialog.cancel also invokes the cancel listener registered in the constructor.
        if (view != null && view.equals(cancelButton)) {
            cancel();
        }
    }

    public void updateTitle(String text, ThemeProvider themeProvider) {
        titleView.setText(text);
        // Styling is reapplied only when a provider with non-null bounds is passed; otherwise only
        // the text changes.
        if (themeProvider != null) {
            Point2 bounds = themeProvider.getBounds();
            if (bounds != null) {
                ViewStyles.applyTextStyleWithGravity(titleView, bounds, (byte) 0, bounds.color);
            }
        }
        titleView.invalidate();
    }
}
