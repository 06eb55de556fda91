package accessor;

import app.style.Point2;

/**
 * Five indexed getters covering byte, int, text, point and flag.
 */
public interface TypedValueReader { byte getTypedByte(int idx); int getTypedInt(int idx); String getTypedText(int idx); Point2 getTypedPoint(int idx); boolean getTypedFlag(int idx); }
