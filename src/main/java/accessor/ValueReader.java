package accessor;

import app.style.Point2;

/**
 * getValueByte and getValueFlags both return byte for the same index.
 */
public interface ValueReader { byte getValueByte(int idx); int getValueInt(int idx); Point2 getValuePoint(int idx); String getValueString(int idx); byte getValueFlags(int idx);

    // The text of a value, attachment, layout or text item (app.ui.listeners.ViewFactory).
    default String getText(int idx) { return getValueString(idx); }

    default Point2 getFont(int idx) { return getValuePoint(idx); }

    default byte getAlign(int idx) { return getValueByte(idx); }
}
