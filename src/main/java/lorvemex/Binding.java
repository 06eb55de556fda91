package lorvemex;

import accessor.FlagReader;
import accessor.IntArrayReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.ShortStringReader;
import core.ItemsModel;
import formdata.MapDataSource;

/**
 * A binding made of reader mixins, int arrays and an items model.
 */
public interface Binding extends MapDataSource, Base,
    ShortStringReader, IntReader, FlagReader, IntArrayReader, IntByteReader, ItemsModel {
}
