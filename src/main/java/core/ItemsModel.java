/*
 * A model read by the item list views, with defaults that put every item outside any group and
 * give zero colours, widths and insets, so a model overrides only what it lays out differently.
 */
package core;

import app.layout.ItemSpec;
import app.resolver.Scorer;
import app.style.EdgeInsets;
import config.AnswerTypes;
import formdata.MapDataSource;

/**
 * A question whose answers are shown as a list of items, some of them laid out side by side in
 * horizontal groups. Items are addressed by index, groups by group id. An item that is in no
 * group has group id 0; what a model does not define keeps the value given here.
 */
public interface ItemsModel extends MapDataSource {

  /**
   * Group ids are bytes, so at most 255 nonzero groups can be told apart; 0 is kept for items
   * outside a group.
   */
  default byte getGroupId(int index) { return 0; }

  /** Whether the item at index opens its group: its view is the group's layout. */
  default boolean isGroupHeader(int index) { return false; }

  /** Whether the item at index is shown inside its group's layout. */
  default boolean isGroupItem(int index) { return false; }

  /** The cells of one group, row by row, for the given width. */
  default ItemSpec[][] getGroupItems(byte groupId, short maxWidth, Scorer scorer, AnswerTypes answerTypes) {
    // The default gives a group no rows, so a model that marks group headers must override this to
    // show any cells.
    return new ItemSpec[0][];
  }

  default byte getGroupAlignment(byte groupId) { return 0; }

  default byte getGroupSpacing(byte groupId) { return 0; }

  default EdgeInsets getGroupMargins(byte groupId) { return EdgeInsets.ZERO; }

  default EdgeInsets getGroupPadding(byte groupId) { return EdgeInsets.ZERO; }

  /**
   * These are per item, unlike the per-group insets above; 0 colour and 0 width by default mean no
   * visible border.
   */
  default int getBorderColor(int index) { return 0; }

  default int getBorderWidth(int index) { return 0; }

  /** Margins and padding of every item of a screen of the given type. */
  default EdgeInsets getItemMargins(byte screenType) { return EdgeInsets.ZERO; }

  /**
   * Keyed by screen type, not index, so every item on one kind of screen shares these insets.
   */
  default EdgeInsets getItemPadding(byte screenType) { return EdgeInsets.ZERO; }
}
