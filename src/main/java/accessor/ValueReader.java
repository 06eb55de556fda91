package accessor;

import app.style.Point2;

/**
 * getValueByte and getValueFlags both return byte for the same index.
 */
public interface ValueReader { byte getValueByte(int idx); int getValueInt(int idx); Point2 getValuePoint(int idx); String getValueString(int idx); byte getValueFlags(int idx); }
