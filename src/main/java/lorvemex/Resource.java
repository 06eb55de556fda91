/*
 * Declares a resource answer's accessors: type, mode, text, description, title, position, offset,
 * visibility, padding, margin, key, raw data and required, editable and locked flags. It also
 * declares the answer key, background, title and value styles, image bytes, value, input style and
 * start and manual-input flags that a question view reads. Every method is abstract, so an
 * implementor supplies each value.
 */
package lorvemex;

import accessor.BooleanFlagReader;
import app.status.ReadyCheck;
import app.style.EdgeInsets;
import app.style.Point2;
import app.style.StyleState;
import formdata.MapDataSource;

public interface Resource extends MapDataSource, BooleanFlagReader, ReadyCheck {

  byte getType();

  byte getMode();

  String getText();

  String getDescription();

  String getTitle();

  Point2 getPosition();

  Point2 getOffset();

  boolean isVisible();

  EdgeInsets getPadding();

  EdgeInsets getMargin();

  short getKey();

  boolean isRequired();

  byte[] getData();

  boolean isEditable();

  boolean isLocked();

  // Read by the question views of app.screen2 and app.app.screen2.

  String getAnswerKey();

  StyleState getBackgroundStyle();

  byte[] getImageData();

  byte getInputStyle();

  boolean getSubtitle();

  Point2 getTitleStyle();

  Object getValue();

  Point2 getValueStyle();

  boolean isAutoStart();

  boolean isEnabled();

  boolean isManualInput();

  boolean isTimed();
}
