/*
 * Reads an entry's byte, string, flags byte and Point2 by index.
 */
package accessor;

import app.style.Point2;

public interface ByteStringValueReader { byte getEntryByte(int idx); String getEntryString(int idx); byte getEntryFlags(int idx); Point2 getEntryPoint(int idx); }
