/*
 * Adds nothing to ChoiceItem: the constructor passes all eleven arguments on unchanged and in the
 * same order, so the two types can be used alike.
 */
package app.ui.selection;

import android.graphics.Bitmap;

import app.style.Point2;

/**
 * A selection list entry as the option screens build them: a ChoiceItem under the name they use.
 */
public class SelectionEntry extends ChoiceItem {

    public SelectionEntry(int id, String text, String label, String info, String caption, Object tag,
                          Bitmap icon, Point2 style, byte gravityType, boolean selected, String subtext) {
        super(id, text, label, info, caption, tag, icon, style, gravityType, selected, subtext);
    }
}
