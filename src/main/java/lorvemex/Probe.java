package lorvemex;

import accessor.BooleanIndexReader;
import accessor.ByteBoolIntReader;
import accessor.ByteReader;
import accessor.ByteStringReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.FlagReader;
import accessor.ObjectReader;
import accessor.ShortStringReader;
import accessor.StringBooleanPairReader;
import accessor.ValueReader;
import formdata.MapDataSource;

/**
 * A probe made of reader mixins over Base; it has no members of its own.
 */
public interface Probe extends MapDataSource, Base, ShortStringReader, ByteBoolIntReader, ValueReader, ByteStringReader, ObjectReader, BooleanIndexReader, StringBooleanPairReader, IntByteReader, IntReader, FlagReader, ByteReader {
}
