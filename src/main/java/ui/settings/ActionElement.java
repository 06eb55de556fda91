/*
 * Holds the texts of an option that runs only after the user confirms: a subtitle, the message,
 * the apply and cancel labels, and two state texts. All of them are fixed when the element is
 * made. getText chooses activeText or inactiveText by the final active flag, so the shown text
 * never changes for the life of the element.
 */
package ui.settings;

import app.render2.TypedValue2;

/**
 * An option that runs an action (optimise or reset) once the user confirms the message. Its
 * text says whether the action's state is active.
 */
public class ActionElement extends TypedValue2 {
    public final String subtitle;
    public final String message;
    public final String applyText;
    public final String cancelText;
    public final String activeText;
    public final String inactiveText;
    public final boolean active;

    public ActionElement(int type, String title, String subtitle, String message, String applyText, String cancelText,
                         String activeText, String inactiveText, boolean active) {
        super(type, title);
        this.subtitle = subtitle;
        this.message = message;
        this.applyText = applyText;
        this.cancelText = cancelText;
        this.activeText = activeText;
        this.inactiveText = inactiveText;
        this.active = active;
    }

    @Override
    public String getText() {
        return this.active ? this.activeText : this.inactiveText;
    }
}
