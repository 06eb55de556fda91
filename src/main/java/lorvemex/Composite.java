package lorvemex;

import navigation.PreparedAnswer;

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

  // Read by the question views of app.screen2 and app.app.screen2.

  default int getItemCount() { return getCount(); }

  default String getItemText(int index) { return getValueString(index); }

  default String getItemValue(int index) { return getShortText(index); }

  short getAnswerId(int index);

  String getClientKey(int index);

  PreparedAnswer getAnswer(int index);

  /** The number of answers the screen lists (ScreenBase). */
  int getCount();
}
