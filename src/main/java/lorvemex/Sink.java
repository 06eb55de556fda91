/*
 * Declares form-field list data: per-index field ids, names, values, alignment and enabled and
 * visible flags, plus a form id, margin, mode, orientation and a finished flag. Each default
 * renames one reader call, so the values come from the mixed-in readers.
 */
package lorvemex;

import app.style.EdgeInsets;
import accessor.ByteReader;
import accessor.CompositeObjectReader;
import accessor.CompositeQueryReader;
import accessor.CompositeReader;
import accessor.FloatStringReader;
import accessor.ObjectPrimitiveReader;
import accessor.ObjectStringByteReader;
import accessor.PrimitiveReader;
import accessor.StringByteReaderB;
import accessor.StringIntReader;
import accessor.TypedValueReader;
import formdata.MapDataSource;
import accessor.ShortStringReader;

public interface Sink extends MapDataSource, Base, ShortStringReader, ObjectPrimitiveReader, CompositeObjectReader, CompositeReader, FloatStringReader, CompositeQueryReader, StringIntReader, PrimitiveReader, ObjectStringByteReader, StringByteReaderB, TypedValueReader,
    ByteReader {

  boolean isFinished();

  // Read by the question views of app.screen2 and app.app.screen2.

  default byte getAlignment(int index) { return getValueByte(index); }

  /**
   * Field id, name and value come from getShort, getShortText and getValueString, the same reads
   * that other interfaces here call item key, item value and item label.
   */
  default short getFieldId(int index) { return getShort(index); }

  default String getFieldName(int index) { return getShortText(index); }

  default String getFieldValue(int index) { return getValueString(index); }

  default int getFormId() { return getScreenId(); }

  default int getItemCount() { return getCount(); }

  /** The number of answers the screen lists (ScreenBase). */
  int getCount();

  /**
   * Renames getMargins, as Named does.
   */
  default EdgeInsets getMargin() { return getMargins(); }

  default boolean isEnabledItem(int index) { return hasFlag(index); }

  default boolean isVisibleItem(int index) { return getPairFlag(index); }

  byte getMode();

  boolean isVertical();

  /** The list item's own background and padding, as its reader holds them. */
  default int getBackgroundColor(int idx) { return getPrimitiveInt(idx); }

  /**
   * Per-item padding comes from getSecondInsets, the read other interfaces here call
   * getItemPadding; the background above uses getPrimitiveInt instead of the getCodeInt read those
   * interfaces use.
   */
  default EdgeInsets getPadding(int idx) { return getSecondInsets(idx); }
}
