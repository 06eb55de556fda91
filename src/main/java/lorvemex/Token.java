/*
 * Declares item data with a category, level, value object, per-depth lower and upper bounds and a
 * terminal flag. It also declares per-item coordinates, images, gravity, event type and selection,
 * plus overlay and menu image reads. Item key, label, text, value, margins, padding and text style
 * are defaults that forward to the mixed-in readers.
 */
package lorvemex;

import app.style.Point2;
import app.style.EdgeInsets;
import android.graphics.Bitmap;
import accessor.BooleanIndexReader;
import accessor.ByteReader;
import accessor.ObjectReader;
import accessor.ShortStringReader;
import accessor.ValueReader;
import formdata.MapDataSource;

public interface Token extends MapDataSource, Base, ShortStringReader, ByteReader, ValueReader, ObjectReader, BooleanIndexReader {

  byte getCategory();

  Object getValueObject();

  int getCount();

  int getLowerBound(int depth);

  int getUpperBound(int depth);

  byte getLevel();

  boolean isTerminal();

  // Read by the question views of app.screen2 and app.app.screen2.

  int getChangeTarget();

  /**
   * Bounded by the abstract getCount declared above.
   */
  default int getItemCount() { return getCount(); }

  byte getItemEventType(int index);

  byte getItemGravity(int index);

  Bitmap getItemImage(int index);

  default short getItemKey(int index) { return getShort(index); }

  default String getItemLabel(int index) { return getValueString(index); }

  default EdgeInsets getItemMargins(int index) { return getInsets(index); }

  default EdgeInsets getItemPadding(int index) { return getSecondInsets(index); }

  /**
   * Calls getValueString like getItemLabel, so text and label match unless one is overridden.
   */
  default String getItemText(int index) { return getValueString(index); }

  default Point2 getItemTextStyle(int index) { return getValuePoint(index); }

  default String getItemValue(int index) { return getShortText(index); }

  int getItemX(int index);

  int getItemY(int index);

  Bitmap getMenuImage();

  int getOverlayColor();

  byte getOverlayStyle();

  int getOverlayWidth();

  boolean isItemSelected(int index);

  boolean isShowSelectedText();

  boolean isWrapContent();
}
