/*
 * Declares list data for rule-driven questions: per-id applicability and target ids, item reads
 * for the question views, and icon-button reads. Keys, labels, values, margins, padding, scroll
 * position, style and search state are defaults that forward to the mixed-in readers. The
 * icon-button group maps its names onto flag, field and slot reads.
 */
package lorvemex;

import app.style.Point2;

import app.style.StyleState;
import app.style.EdgeInsets;
import accessor.BooleanQueryReader;
import accessor.ByteStringReader;
import accessor.FlagReader;
import accessor.IntReader;
import accessor.ObjectReader;
import accessor.ObjectRefReader;
import accessor.ShortStringReader;
import accessor.StringBooleanPairReader;
import accessor.ValueReader;
import accessor.IntByteReader;
import formdata.MapDataSource;

public interface Rule extends MapDataSource, Base, ShortStringReader, IntReader, IntByteReader, FlagReader, ValueReader, ByteStringReader, ObjectReader, BooleanQueryReader, StringBooleanPairReader, ObjectRefReader {

  boolean isApplicable(int id);

  int[] getTargets(int id);

  // Read by the question views of app.screen2 and app.app.screen2.

  default int getItemCount() { return getCount(); }

  default short getItemKey(int index) { return getShort(index); }

  default String getItemLabel(int index) { return getValueString(index); }

  default EdgeInsets getItemMargins(int index) { return getInsets(index); }

  default EdgeInsets getItemPadding(int index) { return getSecondInsets(index); }

  default String getItemValue(int index) { return getShortText(index); }

  default int getScrollIndex() { return getInt(); }

  default String getSearchQuery() { return getFlagText(); }

  default StyleState getStyleState() { return getStyle(); }

  default boolean hasSearch() { return getFirstFlag(); }

  /** The number of answers the screen lists (ScreenBase). */
  int getCount();

  // An icon button (app.ui.listeners.ViewFactory.bindIconButton): its sub text is the
  // ByteStringReader element.
  default boolean isEnabled(int idx) { return hasFlag(idx); }

  /**
   * Reads getPairFlag, the same call that Binding and Node expose as isHiddenItem.
   */
  default boolean isTransparent(int idx) { return getPairFlag(idx); }

  /**
   * Abstract here, whereas Store gives getColors a default through getIntArray.
   */
  int[] getColors(int idx);

  /**
   * Sub text, font and alignment come from the three field reads for the same index.
   */
  default String getSubText(int idx) { return getFieldString(idx); }

  default Point2 getSubFont(int idx) { return getFieldPoint(idx); }

  default byte getSubAlign(int idx) { return getFieldByte(idx); }

  default int getExtra(int idx) { return getSlotInt(idx); }

  /**
   * Calls hasFlag with the same index as isEnabled, so the two always agree unless one is
   * overridden.
   */
  default boolean isExtraFlag(int idx) { return hasFlag(idx); }
}
