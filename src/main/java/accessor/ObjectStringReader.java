/*
 * Reads a Point2 and a string for one item index.
 */
package accessor;

import app.style.Point2;

public interface ObjectStringReader { Point2 getObjectPoint(int idx); String getObjectString(int idx); }
