package lorvemex;

import app.style.EdgeInsets;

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
