/*
 * Holds the labels of the proxy dialog and a mutable ConnectionInfo. getText shows nothing when
 * there is no condition or when it reports itself unusable. Otherwise it joins the condition's
 * address and port with a colon.
 */
package ui.settings;

import app.io.ConnectionInfo;
import app.render2.TypedValue2;

/**
 * The proxy option: whether a proxy is used and its host, port, user and password; condition
 * holds the settings that are sent (the current ones until the user changes them).
 */
public class ConditionalItem extends TypedValue2 {
    /**
     * Not final, so new settings can replace it. Null is accepted and shows as empty text.
     */
    public ConnectionInfo condition;
    public final String subtitle;
    public final String applyText;
    public final String cancelText;
    public final String activeText;
    public final String hostLabel;
    public final String portLabel;
    public final String userLabel;
    public final String passwordLabel;
    public final String useLabel;

    public ConditionalItem(int type, ConnectionInfo condition, String title, String subtitle, String applyText, String cancelText,
                           String activeText, String hostLabel, String portLabel, String userLabel, String passwordLabel, String useLabel) {
        super(type, title);
        this.condition = condition;
        this.subtitle = subtitle;
        this.applyText = applyText;
        this.cancelText = cancelText;
        this.activeText = activeText;
        this.hostLabel = hostLabel;
        this.portLabel = portLabel;
        this.userLabel = userLabel;
        this.passwordLabel = passwordLabel;
        this.useLabel = useLabel;
    }

    /** The proxy in use as host:port, or nothing when none is used. */
    @Override
    public String getText() {
        if (this.condition == null || !this.condition.isUsable()) {
            return "";
        }
        // The result is address, a colon, then port: an address "host" with port 8080 gives
        // "host:8080".
        return this.condition.getAddress() + ":" + this.condition.getPort();
    }
}
