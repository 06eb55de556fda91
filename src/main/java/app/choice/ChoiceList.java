/*
 * Both kinds of entry share one class, and each constructor fills the other kind's fields with
 * fixed defaults so no field is left unset. The option form copies caption into text and is always
 * enabled with both colours 0. The label form uses its text as caption and value, with index 0 and
 * no tag.
 */
package app.choice;

import app.model4.Sortable;

/**
 * One entry of a choice: an option of a drop-down column (caption, value, position, selection) or
 * a coloured label (text with its background and text colour). Entries sort by caption.
 */
public class ChoiceList implements Sortable {
    public final String caption;
    public final String value;
    public final int index;
    public final boolean selected;
    public final boolean vertical;
    public final Object tag;
    public final boolean highlighted;

    public final String text;
    public final boolean enabled;
    public final int backgroundColor;
    public final int textColor;

    public ChoiceList(String caption, String value, int index, boolean selected, boolean vertical,
                      Object tag, boolean highlighted) {
        this.caption = caption;
        this.value = value;
        this.index = index;
        this.selected = selected;
        this.vertical = vertical;
        this.tag = tag;
        this.highlighted = highlighted;
        this.text = caption;
        this.enabled = true;
        this.backgroundColor = 0;
        this.textColor = 0;
    }

    public ChoiceList(String text, boolean enabled, int backgroundColor, int textColor) {
        this.caption = text;
        this.value = text;
        this.index = 0;
        this.selected = false;
        this.vertical = false;
        this.tag = null;
        this.highlighted = false;
        this.text = text;
        this.enabled = enabled;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
    }

    public Object getTag() {
        return tag;
    }

    @Override
    public int compareTo(Object object) {
        // The argument must be a ChoiceList, or the cast throws ClassCastException.
        String other = ((ChoiceList) object).caption;
        // Null captions sort before every non-null caption and equal to each other, so sorting
        // never calls compareTo on null.
        if (caption == null) {
            return other == null ? 0 : -1;
        }
        return other == null ? 1 : caption.compareTo(other);
    }
}
