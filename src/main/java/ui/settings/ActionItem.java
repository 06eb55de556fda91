/*
 * Holds the fixed labels of an option set by typing a secret, together with one mutable slot.
 * getText shows activeText or inactiveText by the final active flag. extra is the only field that
 * can change after construction.
 */
package ui.settings;

import app.render2.TypedValue2;

/**
 * An option that is set by typing a secret (an encryption password); extra holds what was typed
 * until it is sent. Its text says whether one is set.
 */
public class ActionItem extends TypedValue2 {
    public final String subtitle;
    public final String applyText;
    public final String cancelText;
    public final String activeText;
    public final String inactiveText;
    public final boolean active;
    /**
     * Typed as Object, so it can hold a value of any type, and getText never reads it.
     */
    public Object extra;

    public ActionItem(int type, String title, String subtitle, String applyText, String cancelText,
                      String activeText, String inactiveText, boolean active, Object extra) {
        super(type, title);
        this.subtitle = subtitle;
        this.applyText = applyText;
        this.cancelText = cancelText;
        this.activeText = activeText;
        this.inactiveText = inactiveText;
        this.active = active;
        this.extra = extra;
    }

    @Override
    public String getText() {
        return this.active ? this.activeText : this.inactiveText;
    }
}
