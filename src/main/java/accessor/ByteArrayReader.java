/*
 * Names a value item's style type, colors, label, selection and enabled state as defaults over
 * inherited getters; getStyleType reads a header byte that takes no index, so every item gets the
 * same answer.
 */
package accessor;

public interface ByteArrayReader extends ValueReader, ObjectReader, BooleanQueryReader, StringBooleanPairReader, ObjectRefReader { byte getHeaderByte(); int[] getIntValues(int idx);

    // A value item (app.ui.listeners.ViewFactory.bindValueItem).
    default byte getStyleType() { return getHeaderByte(); }

    default int[] getColors(int idx) { return getIntValues(idx); }

    default String getLabel(int idx) { return getPairText(idx); }

    default boolean isSelected(int idx) { return getPairFlag(idx); }

    default boolean isEnabled(int idx) { return hasFlag(idx); }
}
