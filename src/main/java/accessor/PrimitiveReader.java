/*
 * Gathers the readers a list item needs and names their getters as defaults: clickability,
 * background, size types, margin and padding, then title and subtitle. Titles map to the source
 * getters and subtitles to the target getters, each with text, style, alignment and a visibility
 * flag.
 */
package accessor;

import app.style.Point2;

import app.style.EdgeInsets;

public interface PrimitiveReader extends ObjectStringByteReader, StringByteReaderB, TypedValueReader, ObjectRefReader, ByteKeyReader, BooleanQueryReader, StringBooleanPairReader { int getPrimitiveInt(int idx); boolean getPrimitiveFlag(int idx); byte getPrimitiveByte(int idx); boolean getPrimitiveState(int idx); byte getPrimitiveKind(int idx);

    // The names that the list items read (app.listitem.ListItemView).
    default boolean isClickable(int idx) { return getPrimitiveFlag(idx); }

    default int getBackgroundColor(int idx) { return getPrimitiveInt(idx); }

    default byte getWidthType(int idx) { return getPrimitiveByte(idx); }

    /**
     * Width uses getPrimitiveByte and height getPrimitiveKind, two distinct bytes.
     */
    default byte getHeightType(int idx) { return getPrimitiveKind(idx); }

    default EdgeInsets getMargin(int idx) { return getInsets(idx); }

    /**
     * Margin is the first EdgeInsets and padding the second.
     */
    default EdgeInsets getPadding(int idx) { return getSecondInsets(idx); }

    default String getTitle(int idx) { return getSourceText(idx); }

    default Point2 getTitleStyle(int idx) { return getSourcePoint(idx); }

    default byte getTitleAlignment(int idx) { return getSourceByte(idx); }

    default boolean isTitleVisible(int idx) { return getSourceFlag(idx); }

    default String getSubtitle(int idx) { return getTargetText(idx); }

    default Point2 getSubtitleStyle(int idx) { return getTargetPoint(idx); }

    default byte getSubtitleAlignment(int idx) { return getTargetByte(idx); }

    default boolean hasSubtitle(int idx) { return getTargetFlag(idx); }
}
