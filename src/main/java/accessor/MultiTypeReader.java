/*
 * Reads seven per-index values of a list item and names them as defaults for its value: alignment,
 * direction, number, text, unit, italic and style.
 */
package accessor;

import app.style.Point2;

public interface MultiTypeReader { byte getMultiByte(int idx); boolean getMultiFlag(int idx); float getMultiFloat(int idx); String getMultiText(int idx); String getMultiLabel(int idx); boolean getMultiState(int idx); Point2 getMultiPoint(int idx);

    // The value of a chart, trend or detail list item.
    default byte getValueAlignment(int idx) { return getMultiByte(idx); }

    /**
     * isVertical and isItalic read distinct booleans, getMultiFlag and getMultiState.
     */
    default boolean isVertical(int idx) { return getMultiFlag(idx); }

    default float getValue(int idx) { return getMultiFloat(idx); }

    default String getValueText(int idx) { return getMultiText(idx); }

    default String getUnitText(int idx) { return getMultiLabel(idx); }

    default boolean isItalic(int idx) { return getMultiState(idx); }

    default Point2 getValueStyle(int idx) { return getMultiPoint(idx); }
}
