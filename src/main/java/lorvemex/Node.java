package lorvemex;

import accessor.CompositeValueReader;
import accessor.FlagReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.ShortStringReader;
import core.ItemsModel;
import formdata.MapDataSource;

/**
 * A node made of reader mixins and an items model; it adds no methods.
 */
public interface Node extends MapDataSource, Base, ShortStringReader, CompositeValueReader, IntReader, IntByteReader, FlagReader, ItemsModel {
}
