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

  default int getItemCount() { return getCount(); }

  default short getItemKey(int index) { return getShort(index); }

  default String getItemLabel(int index) { return getValueString(index); }

  default String getItemValue(int index) { return getShortText(index); }

  default int getScrollIndex() { return getInt(); }

  default String getSearchQuery() { return getFlagText(); }

  default boolean hasSearch() { return getFirstFlag(); }

  default boolean isHiddenItem(int index) { return getPairFlag(index); }

  default EdgeInsets getItemMargins(int index) { return getInsets(index); }

  default EdgeInsets getItemPadding(int index) { return getSecondInsets(index); }

  /** The border of a layout button, as its reader holds it. */
  default int getBorderWidth(int idx) { return getValueInt(idx); }

  /** The number of answers the screen lists (ScreenBase). */
  int getCount();
}
