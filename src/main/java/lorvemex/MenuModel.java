package lorvemex;

import accessor.ByteArrayReader;
import accessor.FlagReader;
import accessor.IntByteReader;
import app.style.ValueProvider;
import core.ItemsModel;

/**
 * A menu question: its items by position, each with the answer id, value and text that a choice
 * sends, and whether it is shown and enabled.
 */
public interface MenuModel extends ItemsModel, ByteArrayReader, FlagReader, IntByteReader {
  String getName();

  int getCount();

  short getKeyAt(int position);

  String getValueAt(int position);

  String getTextAt(int position);

  int getFormId();

  byte getItemType(int position);

  boolean isItemEnabled(int position);

  boolean isSkipped(int position);

  ValueProvider getChart();

  /** Whether the menu shows a search bar that filters its items. */
  boolean hasSearch();
}
