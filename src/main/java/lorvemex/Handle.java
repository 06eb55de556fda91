package lorvemex;

import app.style.EdgeInsets;
import accessor.ByteValueReader;
import accessor.IntByteReader;
import accessor.IntReader;
import accessor.ShortStringReader;
import formdata.MapDataSource;

/**
 * A handle made of reader mixins; it adds no methods.
 */
public interface Handle extends MapDataSource, Base, IntReader, ByteValueReader, IntByteReader, ShortStringReader {

  // Read by the question views of app.screen2 and app.app.screen2.

  int getItemCount();

  EdgeInsets getItemMargins(int index);

  EdgeInsets getItemPadding(int index);

  int getScrollIndex();
}
