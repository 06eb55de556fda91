package accessor;

/**
 * Adds an int and a byte per slot index to four inherited readers.
 */
public interface IntByteReader extends ValueReader, ObjectReader, ByteIndexReader, ObjectRefReader { int getSlotInt(int idx); byte getSlotByte(int idx);

  // The look of a spacer item at idx, as app.spacer.SpacerView reads it.

  default String getTitle(int idx) { return getValueString(idx); }

  default Object getImage(int idx) { return getObject(idx); }

  default byte getFillType(int idx) { return getSlotByte(idx); }

  default byte getPosition(int idx) { return getIndexByte(idx); }

  default byte getAlignment(int idx) { return getValueByte(idx); }

  default int getColor(int idx) { return getSlotInt(idx); }
}
