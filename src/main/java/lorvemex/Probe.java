/*
 * Declares per-item data for a question view: alignment, answer key, background colour and
 * presence, event type, icon style, image, info style, text and type, layout flag and selection.
 * Keys, margins, padding, style, text, scroll position and search state are defaults that rename
 * calls to the mixed-in readers. Search state appears here as getSearchText and hasSearchBar,
 * while other interfaces here call the same reads getSearchQuery and hasSearch.
 */
package lorvemex;

import app.style.Point2;
import app.style.EdgeInsets;
import android.graphics.Bitmap;
import accessor.BooleanIndexReader;
import accessor.ByteBoolIntReader;
import accessor.ByteReader;
import accessor.ByteStringReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.FlagReader;
import accessor.ObjectReader;
import accessor.ShortStringReader;
import accessor.StringBooleanPairReader;
import accessor.ValueReader;
import formdata.MapDataSource;

public interface Probe extends MapDataSource, Base, ShortStringReader, ByteBoolIntReader, ValueReader, ByteStringReader, ObjectReader, BooleanIndexReader, StringBooleanPairReader, IntByteReader, IntReader, FlagReader, ByteReader {

  // Read by the question views of app.screen2 and app.app.screen2.

  byte getItemAlignment(int index);

  String getItemAnswerKey(int index);

  /**
   * Abstract and separate from the default getBackgroundColor(idx) below, which reads getCodeInt,
   * so the two can return different values for the same index.
   */
  int getItemBackgroundColor(int index);

  default int getItemCount() { return getCount(); }

  byte getItemEventType(int index);

  String getItemIconStyle(int index);

  Bitmap getItemImage(int index);

  Point2 getItemInfoStyle(int index);

  String getItemInfoText(int index);

  byte getItemInfoType(int index);

  default short getItemKey(int index) { return getShort(index); }

  boolean getItemLayout(int index);

  default EdgeInsets getItemMargins(int index) { return getInsets(index); }

  default EdgeInsets getItemPadding(int index) { return getSecondInsets(index); }

  /**
   * Reads getValuePoint, the same call that Holder and Token name getItemTextStyle.
   */
  default Point2 getItemStyle(int index) { return getValuePoint(index); }

  default String getItemText(int index) { return getValueString(index); }

  default int getScrollIndex() { return getInt(); }

  /**
   * Comes from getFlagText, and hasSearchBar from getFirstFlag; other interfaces here expose the
   * same pair as getSearchQuery and hasSearch.
   */
  default String getSearchText() { return getFlagText(); }

  boolean hasItemBackground(int index);

  default boolean hasSearchBar() { return getFirstFlag(); }

  boolean isItemSelected(int index);

  /** The background of the item, as its reader holds it. */
  default int getBackgroundColor(int idx) { return getCodeInt(idx); }

  /** The number of answers the screen lists (ScreenBase). */
  int getCount();
}
