/*
 * Reads a source Point2, flag, byte and text for one index.
 */
package accessor;

import app.style.Point2;

public interface ObjectStringByteReader { Point2 getSourcePoint(int idx); boolean getSourceFlag(int idx); byte getSourceByte(int idx); String getSourceText(int idx); }
