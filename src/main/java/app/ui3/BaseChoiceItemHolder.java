/*
 * A menu item with every leading setting zeroed or null, so only id, label, style, key and enabled
 * vary.
 */
package app.ui3;

import form.ActionMenuItem;
import app.style.Point2;

public class BaseChoiceItemHolder extends ActionMenuItem {

    public BaseChoiceItemHolder(Object id, String label, Point2 style, String key,
                                boolean enabled) {
        super(0, (short) 0, null, false, (short) 0, 0, (byte) 0, id, label, style, key, enabled);
    }
}
