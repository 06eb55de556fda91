package lorvemex;

import accessor.ByteValueReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.ShortStringReader;
import formdata.MapDataSource;

/**
 * A handle made of reader mixins; it adds no methods.
 */
public interface Handle extends MapDataSource, Base, IntReader, ByteValueReader, IntByteReader, ShortStringReader {
}
