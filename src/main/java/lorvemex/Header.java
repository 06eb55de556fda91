package lorvemex;

import accessor.ByteArrayObjectReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.ShortStringReader;
import formdata.MapDataSource;

/**
 * A header made only of reader mixins over Base.
 */
public interface Header extends MapDataSource, Base, IntReader, ByteArrayObjectReader, IntByteReader, ShortStringReader {
}
