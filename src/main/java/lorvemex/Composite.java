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

  int getItemCount();

  String getItemText(int index);

  String getItemValue(int index);

  short getAnswerKey(int index);

  String getClientKey(int index);

  PreparedAnswer getAnswer(int index);
}
