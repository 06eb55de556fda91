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

/**
 * The broadest accessor: it combines nearly every reader mixin, the items model and a readiness
 * check.
 */
public interface Store extends MapDataSource, Base, ShortStringReader, CountBooleanReader, StringArrayReader, BooleanIntReader, IntReader, ByteBoolIntReader, ObjectReader, ValueReader, ByteStringReader, StringArrayValueReader, ItemsModel,
    FloatAccessor, ByteFieldReader, ByteBooleanReader, IntByteReader, IntArrayReader, StringByteReader, ByteArrayReader, ByteStringValueReader, ByteStringObjectReader, BooleanQueryReader, BooleanValueReader, ByteOutReader, StringBooleanPairReader,
    FlagReader, BooleanIndexReader, MixedReader, StringBooleanReader, BooleanReader, ByteReader, CompositeValueReader, ReadyCheck, ObjectStringReader {

  /**
   * Choice counts and choice lists are looked up by an int id.
   */
  int getChoiceCount(int id);

  ChoiceList getChoiceList(int id);

  /**
   * Returns every choice list for the id, while getChoiceList returns just one.
   */
  ChoiceList[] getChoiceLists(int id);

  /**
   * Tells whether the given byte type code is handled.
   */
  boolean supportsType(byte type);
}
