package lorvemex;

import accessor.BooleanFlagReader;
import app.style.EdgeInsets;
import app.style.Point2;
import formdata.MapDataSource;

/**
 * A grid-like area with row and column counts and a start-to-end short index range.
 */
public interface Zone extends MapDataSource, BooleanFlagReader {

  int getColumnCount();

  int getHeight();

  int getRowCount();

  int getWidth();

  int getIndex();

  String getFooter();

  /**
   * getStartIndex and getEndIndex bound a short index range.
   */
  short getStartIndex();

  String getLabel(int panelId);

  short getEndIndex();

  String getCaption();

  String getHeader();

  EdgeInsets getMargin();

  Point2 getOrigin();

  boolean isScrollable();

  boolean isVisible();

  byte[] getIconData();

  byte[] getImageData();

  // Read by the question views of app.screen2 and app.app.screen2.

  String getChoice(int index);

  int getChoiceCount();

  short getFieldId();

  String getFieldName();

  String getFileName();

  int getInkColor();

  int getInkWidth();

  int getMinPixelCount();

  int getMinPoints();

  String getPromptText();

  byte[] getSignatureBytes();

  short getSignatureFieldId();

  String getSignatureFieldName();

  boolean isEnabled();

  boolean needsSignatureCount();
}
