/*
 * One entry of a screen's action menu, as parsed from the server, with what it sends when chosen
 * and how it is shown. Entries are collected in a Vector, turned into an array with fromList, and
 * ordered by their order field through compareTo.
 */
package form;

import app.model4.Sortable;
import app.style.Point2;

import java.util.Vector;

/**
 * A button of a screen's action menu, shown in the header or footer bar (or in their overflow
 * dialog). Dispatching it sends a value change (type 244) or an event (type 240) for the
 * question id it belongs to.
 */
public class ActionMenuItem implements Sortable {
    public final int type;
    /** The position in the menu; items are sorted by it. */
    public final short order;
    /**
     * The constructor leaves changeKind and changeValue unset, so they stay 0 and null until a
     * caller assigns them; changeData and image may also be changed later.
     */
    public short changeKind;
    public String changeValue;
    public String changeData;
    public final boolean hidden;
    public final short hotkey;
    public final int id;
    public final byte complexIndex;
    /** The icon, a Bitmap, or null for an item that is only listed. */
    public Object image;
    public final String label;
    public final Point2 style;
    public final String description;
    public final boolean separator;

    public ActionMenuItem(int type, short order, String changeData, boolean hidden, short hotkey,
                          int id, byte complexIndex, Object image, String label, Point2 style,
                          String description, boolean separator) {
        this.type = type;
        this.order = order;
        this.changeData = changeData;
        this.hidden = hidden;
        this.hotkey = hotkey;
        this.id = id;
        this.complexIndex = complexIndex;
        this.image = image;
        this.label = label;
        this.style = style;
        this.description = description;
        this.separator = separator;
    }

    /**
     * An empty Vector gives an empty array; an element that is not an ActionMenuItem makes
     * copyInto throw an ArrayStoreException.
     */
    public static ActionMenuItem[] fromList(Vector items) {
        ActionMenuItem[] result = new ActionMenuItem[items.size()];
        items.copyInto(result);
        return result;
    }

    @Override
    public int compareTo(Object object) {
        // Both orders are shorts, so the difference always fits in an int; for example, order 3
        // against 7 gives -4, placing this item first. Comparing with anything other than an
        // ActionMenuItem throws a ClassCastException.
        return this.order - ((ActionMenuItem) object).order;
    }
}
