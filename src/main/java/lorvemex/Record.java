package lorvemex;

import accessor.BooleanFlagReader;
import app.style.EdgeInsets;
import formdata.MapDataSource;

/**
 * A data record with a raw byte form, a text form and an object content.
 */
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
}
