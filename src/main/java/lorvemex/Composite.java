package lorvemex;

import accessor.ByteArrayReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.ShortStringReader;
import accessor.FlagReader;
import core.ItemsModel;
import formdata.MapDataSource;

/**
 * A composite that combines Base with item-model and reader interfaces; it declares nothing of its
 * own.
 */
public interface Composite extends MapDataSource, Base, ShortStringReader, ByteArrayReader, IntReader, IntByteReader, ItemsModel, FlagReader {
}
