/*
 * Reads a target flag, Point2, text and byte for one index.
 */
package accessor;

import app.style.Point2;

public interface StringByteReaderB { boolean getTargetFlag(int idx); Point2 getTargetPoint(int idx); String getTargetText(int idx); byte getTargetByte(int idx); }
