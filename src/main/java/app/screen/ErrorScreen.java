/*
 * Shows an error report built from an ErrorInfo. onResult joins the message, note, code, detail
 * and any extra messages into one string and adds it to the content layout as a white TextView
 * with black text. It then wires the OK button. Pressing OK sends 252 and finishes the host
 * activity. Back is swallowed on both key-down and key-up, so OK is the only way out.
 */
package app.screen;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import app.client.ClientProxy;
import androidx.core.content.ContextCompat;
import app.dispatch.AppConfig;
import app.dispatch.EventProcessor;
import app.dispatch.StartupDelegate;
import app.focus.events.Sequenced;
import events.Model;
import app.style.Point2;
import app.table.ErrorInfo;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;

public class ErrorScreen extends BaseScreen implements View.OnClickListener {

    public Button okButton;

    public ErrorScreen(AppConfig app, StartupDelegate delegate) {
        super(R.layout.error_screen, app, delegate, null);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void bindModel(ScreenSize size) {
    }

    @Override
    public void setEnabled(final boolean enabled) {
    }

    @Override
    public void onResult(final Model data) {

        // Any type other than ErrorInfo throws ClassCastException here, and null data gets past
        // the cast but throws NullPointerException on the first field read.
        ErrorInfo info = (ErrorInfo) data;

        final LinearLayout contentLayout = findView(R.id.ErrorScreenContentLayout, LinearLayout.class);

        StringBuilder sb = new StringBuilder();
        sb.append(info.message + "\n");
        sb.append(info.note + "\n\n");
        // Missing code prints "NON000" and missing detail prints "no msg", but a null message or
        // note is concatenated as the text "null".
        sb.append("Code: " + (info.code == null ? "NON000" : info.code) + "\n");
        sb.append((info.detail == null ? "no msg" : info.detail) + "\n\n");

        // Info messages
        for (int i = 0, n = info.messages == null ? 0 : info.messages.size(); i < n; i++)
            sb.append((info.messages == null || info.messages.size() <= i ? "no info" : (String) info.messages.elementAt(i)) + "\n");

        // A new TextView is built on each call, so a second onResult adds a second report under
        // the first.
        TextView t = new TextView(getAppContext());
        t.setBackgroundColor(ContextCompat.getColor(getAppContext(), android.R.color.white));
        ViewStyles.applyTextStyleWithColor(t, Point2.POINT_A, ContextCompat.getColor(getAppContext(), android.R.color.black));
        t.setText(sb.toString());

        contentLayout.addView(t);

        // Create Button
        okButton = findView(R.id.ErrorScreenOkButton, Button.class);
        // The label comes from the helper's "command-ok" text, and okButton is kept so onClick can
        // match it.
        okButton.setText(ClientProxy.getInstance().helper.getText("command-ok"));
        okButton.setOnClickListener(this);
    }

    // region App Callback

    @Override
    public void showItem(final Sequenced item, final EventProcessor processor) {
    }

    // endregion

    // region UI Callback

    @Override
    public void onClick(final View v) {
        if (v == okButton) {
            // Focus is taken from both normal and touch mode before the event is sent.
            v.requestFocus();
            v.requestFocusFromTouch();

            send(252);

            // finish the app after the error report has been sent
            ClientProxy.getInstance().host.finish();
        }
    }

    // endregion

    // region Event Callback

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed on key-down as well, so the inherited handler does not send it.
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        // Keys other than back go to the inherited handler.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return true;
        // Key-ups other than back return false without calling the inherited handler.
        return false;
    }

    // endregion

}
