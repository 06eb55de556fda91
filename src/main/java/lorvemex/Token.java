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

/**
 * A token with a category, a level and per-depth bounds.
 */
public interface Token extends MapDataSource, Base, ShortStringReader, ByteReader, ValueReader, ObjectReader, BooleanIndexReader {

  byte getCategory();

  Object getValueObject();

  int getCount();

  /**
   * The lower and upper bounds are taken per depth level.
   */
  int getLowerBound(int depth);

  int getUpperBound(int depth);

  byte getLevel();

  boolean isTerminal();

  // Read by the question views of app.screen2 and app.app.screen2.

  int getChangeTarget();

  int getItemCount();

  byte getItemEventType(int index);

  byte getItemGravity(int index);

  Bitmap getItemImage(int index);

  short getItemKey(int index);

  String getItemLabel(int index);

  EdgeInsets getItemMargins(int index);

  EdgeInsets getItemPadding(int index);

  String getItemText(int index);

  Point2 getItemTextStyle(int index);

  String getItemValue(int index);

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
