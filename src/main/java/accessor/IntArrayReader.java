/*
 * Names a layout button's type, colors, border width and enabled state as defaults over the
 * inherited array, value and flag getters.
 */
package accessor;

public interface IntArrayReader extends ValueReader, ObjectReader, BooleanQueryReader, StringBooleanPairReader, ObjectRefReader { byte getArrayByte(int idx); int getArrayCount(int idx); int[] getIntArray(int idx);

    // A layout button (app.ui.listeners.ViewFactory.bindLayoutButton).
    default byte getButtonType(int idx) { return getArrayByte(idx); }

    default int[] getColors(int idx) { return getIntArray(idx); }

    /**
     * Border width comes from ValueReader's getValueInt, not from this interface's getArrayCount.
     */
    default int getBorderWidth(int idx) { return getValueInt(idx); }

    default boolean isEnabled(int idx) { return hasFlag(idx); }
}
