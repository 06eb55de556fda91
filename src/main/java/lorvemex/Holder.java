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

/**
 * A holder that gathers the common reader mixins and declares no methods of its own.
 */
public interface Holder extends MapDataSource, Base,
    ShortStringReader, IntReader, FlagReader, IntByteReader, ByteReader, ByteBoolIntReader, ValueReader, ByteStringReader, ObjectReader, BooleanQueryReader, BooleanIndexReader,
    StringBooleanPairReader {

  // Read by the question views of app.screen2 and app.app.screen2.

  byte getGravityType(int index);

  Bitmap getIcon(int index);

  Point2 getInfoStyle(int index);

  byte getInfoType(int index);

  byte getItemAction(int index);

  int getItemCount();

  short getItemKey(int index);

  String getItemLabel(int index);

  EdgeInsets getItemMargins(int index);

  EdgeInsets getItemPadding(int index);

  String getItemTag(int index);

  String getItemValue(int index);

  int getScrollIndex();

  String getSearchQuery();

  StyleState getStyleState();

  String getSubText(int index);

  boolean hasBackground(int index);

  boolean hasSearch();

  boolean isChecked(int index);

  boolean isItemEnabled(int index);

  boolean isSelected(int index);

  Point2 getItemTextStyle(int index);
}
