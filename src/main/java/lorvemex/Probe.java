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

/**
 * A probe made of reader mixins over Base; it has no members of its own.
 */
public interface Probe extends MapDataSource, Base, ShortStringReader, ByteBoolIntReader, ValueReader, ByteStringReader, ObjectReader, BooleanIndexReader, StringBooleanPairReader, IntByteReader, IntReader, FlagReader, ByteReader {

  // Read by the question views of app.screen2 and app.app.screen2.

  byte getItemAlignment(int index);

  String getItemAnswerKey(int index);

  int getItemBackgroundColor(int index);

  int getItemCount();

  byte getItemEventType(int index);

  String getItemIconStyle(int index);

  Bitmap getItemImage(int index);

  Point2 getItemInfoStyle(int index);

  String getItemInfoText(int index);

  byte getItemInfoType(int index);

  short getItemKey(int index);

  boolean getItemLayout(int index);

  EdgeInsets getItemMargins(int index);

  EdgeInsets getItemPadding(int index);

  Point2 getItemStyle(int index);

  String getItemText(int index);

  int getScrollIndex();

  String getSearchText();

  boolean hasItemBackground(int index);

  boolean hasSearchBar();

  boolean isItemSelected(int index);
}
