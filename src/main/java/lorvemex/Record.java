/*
 * Declares a record answer's accessors: type, raw bytes, title, value text, margin, visibility,
 * key, content and required and editable flags. It also declares the reads a question view needs:
 * answer key, code, mode, name and per-index option. Images come from two pairs of reads: a Bitmap
 * with its path, and stored bytes with their stored path.
 */
package lorvemex;

import android.graphics.Bitmap;
import accessor.BooleanFlagReader;
import app.style.EdgeInsets;
import formdata.MapDataSource;

public interface Record extends MapDataSource, BooleanFlagReader {

  byte getType();

  byte[] getRawData();

  String getTitle();

  String getValueText();

  EdgeInsets getMargin();

  boolean isVisible();

  short getKey();

  Object getContent();

  boolean isRequired();

  boolean isEditable();

  // Read by the question views of app.screen2 and app.app.screen2.

  String getAnswerKey();

  byte getCode();

  Bitmap getImage();

  String getImagePath();

  byte getMode();

  String getName();

  Object getOption(int index);

  byte[] getStoredImage();

  String getStoredImagePath();

  byte[] getTargetId();

  boolean isAutoCapture();

  boolean isTimed();
}
