/*
 * Names a list item's caption text, line count, style, alignment and visibility as defaults over
 * five typed getters for one index.
 */
package accessor;

import app.style.Point2;

public interface TypedValueReader { byte getTypedByte(int idx); int getTypedInt(int idx); String getTypedText(int idx); Point2 getTypedPoint(int idx); boolean getTypedFlag(int idx);

    // The caption of a list item (app.listitem.ListItemView.bindText).
    default String getCaption(int idx) { return getTypedText(idx); }

    /**
     * The line count is passed through as read, with no range check.
     */
    default int getCaptionLines(int idx) { return getTypedInt(idx); }

    default Point2 getCaptionStyle(int idx) { return getTypedPoint(idx); }

    default byte getCaptionAlignment(int idx) { return getTypedByte(idx); }

    default boolean isCaptionVisible(int idx) { return getTypedFlag(idx); }
}
