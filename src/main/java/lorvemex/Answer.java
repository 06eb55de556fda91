/*
 * Declares the read-only accessors for one answer's display: its type, mode, sequence, texts,
 * title, position, offset, padding, margin and key, its visible and editable flags, and its
 * coordinate and title styling. It has no default methods, so an implementor supplies every value.
 */
package lorvemex;

import accessor.BooleanFlagReader;
import app.style.EdgeInsets;
import app.style.Point2;
import formdata.MapDataSource;

public interface Answer extends MapDataSource, BooleanFlagReader {

  byte getType();

  byte getMode();

  short getSequence();

  String getText();

  byte getKind();

  String getDescription();

  String getTitle();

  Point2 getPosition();

  Point2 getOffset();

  EdgeInsets getPadding();

  EdgeInsets getMargin();

  short getKey();

  boolean isVisible();

  // Read by the question views of app.screen2 and app.app.screen2.

  byte getCoordinatesGravity();

  Point2 getCoordinatesStyle();

  String getLocation();

  String getName();

  short getTimeoutSeconds();

  byte getTitleGravity();

  Point2 getTitleStyle();

  boolean isEditable();
}
