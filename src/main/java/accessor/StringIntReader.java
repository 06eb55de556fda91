/*
 * Adds a dial's line color, text style and value text to the list-item reader, from three link
 * getters per index.
 */
package accessor;

import app.style.Point2;

public interface StringIntReader extends PrimitiveReader, IntByteReaderC { String getLinkText(int idx); int getLinkInt(int idx); Point2 getLinkPoint(int idx);

    // The dial of a value list item.
    default int getLineColor(int idx) { return getLinkInt(idx); }

    default Point2 getDialTextStyle(int idx) { return getLinkPoint(idx); }

    default String getDialValueText(int idx) { return getLinkText(idx); }
}
