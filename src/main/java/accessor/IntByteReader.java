package accessor;

/**
 * Adds an int and a byte per slot index to four inherited readers.
 */
public interface IntByteReader extends ValueReader, ObjectReader, ByteIndexReader, ObjectRefReader { int getSlotInt(int idx); byte getSlotByte(int idx);

  // The look of a spacer item at idx, as app.spacer.SpacerView reads it.

  String getTitle(int idx);

  Object getImage(int idx);

  byte getFillType(int idx);

  byte getPosition(int idx);

  byte getAlignment(int idx);

  int getColor(int idx);
}
