package lorvemex;

import app.style.EdgeInsets;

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

  // Read by the question views of app.screen2 and app.app.screen2.

  int getItemCount();

  short getItemKey(int index);

  String getItemLabel(int index);

  String getItemValue(int index);

  int getScrollIndex();

  String getSearchQuery();

  boolean hasSearch();

  boolean isHiddenItem(int index);

  EdgeInsets getItemMargins(int index);

  EdgeInsets getItemPadding(int index);
}
