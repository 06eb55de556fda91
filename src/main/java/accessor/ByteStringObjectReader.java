/*
 * Reads a byte, a string and a Point2 for one item index.
 */
package accessor;

import app.style.Point2;

public interface ByteStringObjectReader { byte getItemByte(int idx); String getItemString(int idx); Point2 getItemPoint(int idx); }
