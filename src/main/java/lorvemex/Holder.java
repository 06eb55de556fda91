package lorvemex;

import accessor.BooleanIndexReader;
import accessor.ByteBoolIntReader;
import accessor.ByteReader;
import accessor.BooleanQueryReader;
import accessor.FlagReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.ObjectReader;
import accessor.ShortStringReader;
import accessor.StringBooleanPairReader;
import accessor.ByteStringReader;
import accessor.ValueReader;
import formdata.MapDataSource;

/**
 * A holder that gathers the common reader mixins and declares no methods of its own.
 */
public interface Holder extends MapDataSource, Base,
    ShortStringReader, IntReader, FlagReader, IntByteReader, ByteReader, ByteBoolIntReader, ValueReader, ByteStringReader, ObjectReader, BooleanQueryReader, BooleanIndexReader,
    StringBooleanPairReader {
}
