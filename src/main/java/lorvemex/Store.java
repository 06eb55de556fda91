/*
 * The broadest reader bundle here: it joins Base with over thirty reader interfaces, ItemsModel
 * and ReadyCheck. It adds choice lists by id, a type check, and per-index input type and
 * multi-input flags. Its defaults map button reads onto those readers: the background comes from
 * getCodeInt, the enabled flag from hasFlag, colours from getIntArray and border width from
 * getValueInt.
 */
package lorvemex;

import accessor.BooleanIndexReader;
import accessor.BooleanQueryReader;
import accessor.BooleanReader;
import accessor.BooleanValueReader;
import accessor.ByteBoolIntReader;
import accessor.ByteBooleanReader;
import accessor.ByteFieldReader;
import accessor.ByteOutReader;
import accessor.ByteReader;
import accessor.ByteArrayReader;
import accessor.ByteStringObjectReader;
import accessor.ByteStringReader;
import accessor.ByteStringValueReader;
import accessor.CompositeValueReader;
import accessor.CountBooleanReader;
import accessor.FloatAccessor;
import accessor.FlagReader;
import accessor.IntArrayReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.MixedReader;
import accessor.ObjectReader;
import accessor.ObjectStringReader;
import accessor.ShortStringReader;
import accessor.StringArrayReader;
import accessor.StringArrayValueReader;
import accessor.StringBooleanPairReader;
import accessor.StringBooleanReader;
import accessor.StringByteReader;
import accessor.ValueReader;
import accessor.BooleanIntReader;
import app.status.ReadyCheck;
import app.choice.ChoiceList;
import core.ItemsModel;
import formdata.MapDataSource;

public interface Store extends MapDataSource, Base, ShortStringReader, CountBooleanReader, StringArrayReader, BooleanIntReader, IntReader, ByteBoolIntReader, ObjectReader, ValueReader, ByteStringReader, StringArrayValueReader, ItemsModel,
    FloatAccessor, ByteFieldReader, ByteBooleanReader, IntByteReader, IntArrayReader, StringByteReader, ByteArrayReader, ByteStringValueReader, ByteStringObjectReader, BooleanQueryReader, BooleanValueReader, ByteOutReader, StringBooleanPairReader,
    FlagReader, BooleanIndexReader, MixedReader, StringBooleanReader, BooleanReader, ByteReader, CompositeValueReader, ReadyCheck, ObjectStringReader {

  /**
   * The count, the single list and the array of lists are each looked up by the same int id.
   */
  int getChoiceCount(int id);

  ChoiceList getChoiceList(int id);

  ChoiceList[] getChoiceLists(int id);

  /**
   * Answers a yes/no question for a byte type code; nothing here ties it to the choice lists.
   */
  boolean supportsType(byte type);

  /** The background of the item, as its reader holds it. */
  default int getBackgroundColor(int idx) { return getCodeInt(idx); }

  /** The item's enabled flag and colours, as its readers hold them. */
  default boolean isEnabled(int idx) { return hasFlag(idx); }

  /**
   * A default here, while Rule leaves getColors abstract.
   */
  default int[] getColors(int idx) { return getIntArray(idx); }

  /**
   * The same call as Binding.getBorderWidth.
   */
  default int getBorderWidth(int idx) { return getValueInt(idx); }

  /** The input type of the field at idx and whether it takes several inputs (app.ui.util.EditTextUtils). */
  byte getInputType(int idx);

  boolean isMultiInput(int idx);
}
