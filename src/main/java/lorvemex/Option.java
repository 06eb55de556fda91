/*
 * Declares one option or text field: its title, text, tooltip, hint, colour, padding, type, mode,
 * alignment and several flags. The second group of defaults gives the names a full-text screen and
 * a form text input read. Each of those defaults returns an existing accessor, so one stored value
 * appears under several names. For example, getColor() is also getMaxLength(), and getAnchor()
 * serves as both getTextStyle() and getTextFont().
 */
package lorvemex;

import app.style.ValueProvider;
import app.style.StyleState;
import app.status.ReadyCheck;
import app.style.EdgeInsets;
import app.style.Point2;
import formdata.MapDataSource;

public interface Option extends MapDataSource, ReadyCheck {

  Point2 getAnchor();

  String getTitle();

  byte getType();

  boolean isSelected();

  boolean isEnabled();

  short getKey();

  byte getAlignment();

  String getText();

  String getTooltip();

  byte getMode();

  int getColor();

  EdgeInsets getPadding();

  boolean isChecked();

  Point2 getOffset();

  boolean isDefault();

  String getHint();

  // Read by app.screen2.FullTextScreenView, each the value of the accessor above that its text
  // field takes in that place (TextItemEditText.configure).

  default String getAction() { return getText(); }

  default ValueProvider getChart() { return getValueProvider(); }

  default byte getDataSize() { return getMode(); }

  default byte getFieldType() { return getAlignment(); }

  default String getInfo() { return getTooltip(); }

  default StyleState getState() { return getStyle(); }

  default Point2 getTextStyle() { return getAnchor(); }

  Object getValue();

  default boolean isChangeEnabled() { return isChecked(); }

  default boolean isLiveSpeechOn() { return isDefault(); }

  /**
   * Visibility is reported from isSelected, not from a flag of its own.
   */
  default boolean isVisible() { return isSelected(); }

  // Read by app.ui.listeners.ViewFactory (the text input of a form).
  default int getMaxLength() { return getColor(); }

  default Point2 getTextFont() { return getAnchor(); }

  default Point2 getHintFont() { return getOffset(); }
}
