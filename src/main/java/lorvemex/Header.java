/*
 * Declares per-index header reads: alignment, image bytes and image type, style and text,
 * alongside a count. There are no defaults, so an implementor supplies each value.
 */
package lorvemex;

import app.style.Point2;
import accessor.ByteArrayObjectReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.ShortStringReader;
import formdata.MapDataSource;

public interface Header extends MapDataSource, Base, IntReader, ByteArrayObjectReader, IntByteReader, ShortStringReader {

  // Read by the question views of app.screen2 and app.app.screen2.

  byte getAlignAt(int index);

  int getCount();

  byte[] getImageData(int index);

  byte getImageType(int index);

  Point2 getStyleAt(int index);

  String getTextAt(int index);
}
