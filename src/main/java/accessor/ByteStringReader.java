/*
 * Reads a field's byte, Point2 and string for one item index.
 */
package accessor;

import app.style.Point2;

public interface ByteStringReader { byte getFieldByte(int idx); Point2 getFieldPoint(int idx); String getFieldString(int idx); }
