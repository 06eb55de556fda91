/*
 * A value holder whose fields are final except selected. The shorter constructor creates an item
 * that starts unselected. ItemGridView uses id as the cell's view id and tag as its view tag. It
 * uses style in place of its default text style when style is not null, and shows subtext only
 * when subtext is not empty.
 */
package app.ui.selection;

import android.graphics.Bitmap;

import app.style.Point2;

/**
 * One entry of a selection list or dialog: its id, the text shown for it, an optional icon and
 * the tag handed to the ItemListener when it is chosen.
 */
public class ChoiceItem {
    public final int id;
    public final String text;
    public final String label;
    public final String info;
    public final String caption;
    public final Object tag;
    public final Bitmap icon;
    public final Point2 style;
    public final byte gravityType;
    public boolean selected;
    public final String subtext;

    public ChoiceItem(int id, String text, String label, String info, String caption, Object tag,
                      Bitmap icon, Point2 style, byte gravityType, String subtext) {
        this(id, text, label, info, caption, tag, icon, style, gravityType, false, subtext);
    }

    public ChoiceItem(int id, String text, String label, String info, String caption, Object tag,
                      Bitmap icon, Point2 style, byte gravityType, boolean selected, String subtext) {
        this.id = id;
        this.text = text;
        this.label = label;
        this.info = info;
        this.caption = caption;
        this.tag = tag;
        this.icon = icon;
        this.style = style;
        this.gravityType = gravityType;
        this.selected = selected;
        this.subtext = subtext;
    }
}
