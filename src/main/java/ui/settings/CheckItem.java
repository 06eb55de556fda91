/*
 * Holds an on/off setting whose shown text follows the mutable checked field. getText reads it
 * again on every call, so changing checked changes the text to yesText or noText.
 */
package ui.settings;

import app.render2.TypedValue2;

/**
 * An option that is on or off; its text is the yes or the no label.
 */
public class CheckItem extends TypedValue2 {
    public boolean checked;
    public final String yesText;
    public final String noText;

    public CheckItem(int type, String title, boolean checked, String yesText, String noText) {
        super(type, title);
        this.checked = checked;
        this.yesText = yesText;
        this.noText = noText;
    }

    @Override
    public String getText() {
        return this.checked ? this.yesText : this.noText;
    }
}
