package events;

import app.dispatch.Level;
import app.style.Point2;
import app.style.StyleState;
import app.style.ThemeProvider;
import app.style.ValueProvider;

/**
 * Declares only getters on top of ThemeProvider: style values, layout bytes, flags and text.
 */
public interface Model extends ThemeProvider
 {

  ValueProvider getBounds2();

  Point2 getFont();

  StyleState getColor();

  Point2 getBorder();

  Object getItem(int row);

  String getTitle();

  byte getDepth();

  Level getPosition();

  byte getLevel();

  Object getPayload();

  byte getPriority();

  Point2 getShadow2();

  double getRatio();

  byte getAlignment();

  boolean isLocked();

  boolean isSelected();

  boolean isVisible();

  String getCaption();

  byte getWeight();

  boolean isEnabled2();

  String getLabel();

}
