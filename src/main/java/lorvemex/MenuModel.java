package lorvemex;

import accessor.ByteArrayReader;
import app.style.ValueProvider;
import core.ItemsModel;

/**
 * A menu question: its items by position, each with the answer id, value and text that a choice
 * sends, and whether it is shown and enabled.
 */
public interface MenuModel extends ItemsModel, ByteArrayReader {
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
}
