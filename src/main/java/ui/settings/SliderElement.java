/*
 * Keeps value as a mutable Object, set from a String here but able to hold any type. getText shows
 * its toString, or emptyText when value is null or prints as the empty string.
 */
package ui.settings;

import app.render2.TypedValue2;

/**
 * An option whose value is typed in (a code page, or a platform text option); value is the text
 * that is sent, and the empty value shows as emptyText.
 */
public class SliderElement extends TypedValue2 {
    public final String title;
    public final String subtitle;
    public final String applyText;
    public final String cancelText;
    public final String emptyText;
    public Object value;

    public SliderElement(int type, String value, String title, String subtitle, String applyText, String cancelText, String emptyText) {
        super(type, title);
        this.value = value;
        this.title = title;
        this.subtitle = subtitle;
        this.applyText = applyText;
        this.cancelText = cancelText;
        this.emptyText = emptyText;
    }

    @Override
    public String getText() {
        // Value 42 shows "42", while a value of "" or null shows emptyText.
        return this.value == null || "".equals(this.value.toString()) ? this.emptyText : this.value.toString();
    }
}
