/*
 * Read access to a menu question's items by position: each item's key, value, text, type and
 * whether it is skipped, plus the menu's name, count and chart. Some answers are taken from the
 * inherited readers instead of separate fields: the form id, each item's enabled state, and the
 * search option.
 */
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

  /**
   * The form id is the screen id from ItemsModel; no other value is kept for it.
   */
  default int getFormId() { return getScreenId(); }

  byte getItemType(int position);

  /**
   * An item's enabled state is the flag that FlagReader holds at the same position.
   */
  default boolean isItemEnabled(int position) { return hasFlag(position); }

  boolean isSkipped(int position);

  ValueProvider getChart();

  /** Whether the menu shows a search bar that filters its items. */
  default boolean hasSearch() { return getFirstFlag(); }
}
