/*
 * Declares item-list data for a question view: per-index icon, info style and type, action, tag,
 * sub text, background presence, and checked and selected states, plus list-wide search and scroll
 * state. Most of the item getters are defaults that only rename a call to one of the mixed-in
 * readers. As a result, keys, labels, values, margins, padding, text style, enabled flag and
 * background colour all come from those readers, and changing what a reader returns changes what
 * the view shows.
 */
package lorvemex;

import app.style.StyleState;
import app.style.Point2;
import app.style.EdgeInsets;
import android.graphics.Bitmap;
import accessor.BooleanIndexReader;
import accessor.ByteBoolIntReader;
import accessor.ByteReader;
import accessor.BooleanQueryReader;
import accessor.FlagReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.ObjectReader;
import accessor.ShortStringReader;
import accessor.StringBooleanPairReader;
import accessor.ByteStringReader;
import accessor.ValueReader;
import formdata.MapDataSource;

public interface Holder extends MapDataSource, Base,
    ShortStringReader, IntReader, FlagReader, IntByteReader, ByteReader, ByteBoolIntReader, ValueReader, ByteStringReader, ObjectReader, BooleanQueryReader, BooleanIndexReader,
    StringBooleanPairReader {

  // Read by the question views of app.screen2 and app.app.screen2.

  byte getGravityType(int index);

  Bitmap getIcon(int index);

  Point2 getInfoStyle(int index);

  byte getInfoType(int index);

  byte getItemAction(int index);

  /**
   * Item loops are bounded by getCount, the abstract count declared at the end of this interface.
   */
  default int getItemCount() { return getCount(); }

  default short getItemKey(int index) { return getShort(index); }

  default String getItemLabel(int index) { return getValueString(index); }

  default EdgeInsets getItemMargins(int index) { return getInsets(index); }

  default EdgeInsets getItemPadding(int index) { return getSecondInsets(index); }

  String getItemTag(int index);

  default String getItemValue(int index) { return getShortText(index); }

  default int getScrollIndex() { return getInt(); }

  default String getSearchQuery() { return getFlagText(); }

  /**
   * Only renames getStyle, so both names return the same object.
   */
  default StyleState getStyleState() { return getStyle(); }

  String getSubText(int index);

  boolean hasBackground(int index);

  default boolean hasSearch() { return getFirstFlag(); }

  boolean isChecked(int index);

  /**
   * Uses the same per-index hasFlag read that Rule, Store and Sink use for their own enabled
   * flags.
   */
  default boolean isItemEnabled(int index) { return hasFlag(index); }

  boolean isSelected(int index);

  default Point2 getItemTextStyle(int index) { return getValuePoint(index); }

  /** The background of the item, as its reader holds it. */
  default int getBackgroundColor(int idx) { return getCodeInt(idx); }

  /** The number of answers the screen lists (ScreenBase). */
  int getCount();
}
