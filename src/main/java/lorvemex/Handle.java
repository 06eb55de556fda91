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

  default int getItemCount() { return getCount(); }

  default EdgeInsets getItemMargins(int index) { return getInsets(index); }

  default EdgeInsets getItemPadding(int index) { return getSecondInsets(index); }

  default int getScrollIndex() { return getInt(); }

  /** The background of the item, as its reader holds it. */
  default int getBackgroundColor(int idx) { return getCodeInt(idx); }

  /** The number of answers the screen lists (ScreenBase). */
  int getCount();
}
