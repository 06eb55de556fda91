/*
 * Edits a proxy setting. A check box says whether the proxy is used, and four fields hold host,
 * port, user and password, all filled from the item's current ConnectionInfo. On confirm, apply
 * checks the host and port of a used proxy and then replaces item.condition with a new
 * ConnectionInfo built from the fields.
 */
package app.options;

import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;

import app.io.ConnectionInfo;
import app.render2.TypedValue2;
import app.style.ThemeProvider;
import ui.settings.ConditionalItem;

/**
 * Edits the proxy: whether it is used, its host and port, user and password. The result goes
 * to the option as a ConnectionInfo with the host as address, the user as name and the password
 * as url; one that is not used is marked invalid.
 */
public class TimeOptionDialog extends FullWidthDialog {
    public final ConditionalItem item;
    public final CheckBox use;
    public final EditText host;
    public final EditText port;
    public final EditText user;
    public final EditText password;

    public TimeOptionDialog(ConditionalItem item, OptionListener listener, ThemeProvider theme) {
        super(listener, theme, (String) item.data, item.subtitle);
        this.item = item;
        ConnectionInfo current = item.condition;
        this.use = new CheckBox(getContext());
        this.use.setText(item.useLabel);
        // The box starts checked only for an existing condition that reports itself usable.
        this.use.setChecked(current != null && current.isUsable());
        this.viewList.add(this.use);
        this.contentLayout.addView(this.use);
        this.host = field(item.hostLabel, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, current == null ? "" : current.getAddress());
        // A negative stored port shows as an empty field.
        this.port = field(item.portLabel, InputType.TYPE_CLASS_NUMBER, current == null || current.getPort() < 0 ? "" : String.valueOf(current.getPort()));
        this.user = field(item.userLabel, InputType.TYPE_CLASS_TEXT, current == null ? "" : current.getName());
        // The stored url is shown in the password field, and apply writes the password back into
        // that same slot.
        this.password = field(item.passwordLabel, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, current == null ? "" : current.getUrl());
        setFooterButtons(item.cancelText, item.applyText, theme);
    }

    /**
     * Each field is added below the earlier ones in contentLayout and to viewList, so the order of
     * calls in the constructor is the order on screen.
     */
    public final EditText field(String hint, int inputType, String text) {
        EditText field = new EditText(getContext());
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setText(text);
        this.viewList.add(field);
        this.contentLayout.addView(field);
        return field;
    }

    @Override
    public TypedValue2 getItem() {
        return this.item;
    }

    /** A used proxy needs a host and a port from 0 to 65536. */
    @Override
    public boolean apply() {
        boolean used = this.use.isChecked();
        String address = this.host.getText().toString().trim();
        int portNumber;
        try {
            // An empty or non-numeric port becomes -1, which fails the check below for a used
            // proxy.
            portNumber = Integer.parseInt(this.port.getText().toString().trim());
        } catch (NumberFormatException e) {
            portNumber = -1;
        }
        // A proxy that is not used is accepted whatever its host and port, port -1 included.
        if (used && (address.length() == 0 || portNumber < 0 || portNumber > 65536)) {
            (address.length() == 0 ? this.host : this.port).setError(address.length() == 0 ? this.item.hostLabel : this.item.portLabel);
            return false;
        }
        // The host is trimmed, but user and password are stored untrimmed. The condition is
        // replaced on every successful confirm, whether the proxy is used or not.
        this.item.condition = new ConnectionInfo(address, portNumber, this.user.getText().toString(), this.password.getText().toString(),
                !used, false, false, false, false, false);
        return true;
    }
}
