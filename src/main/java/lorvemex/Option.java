package lorvemex;

import app.style.ValueProvider;
import app.style.StyleState;
import app.status.ReadyCheck;
import app.style.EdgeInsets;
import app.style.Point2;
import formdata.MapDataSource;

/**
 * A selectable option with layout, state and readiness.
 */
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

  /**
   * getDefault, getSelected and getChecked are separate states.
   */
  boolean isDefault();

  String getHint();

  // Read by the question views of app.screen2 and app.app.screen2.

  String getAction();

  ValueProvider getChart();

  byte getDataSize();

  byte getFieldType();

  String getInfo();

  StyleState getState();

  Point2 getTextStyle();

  Object getValue();

  boolean isChangeEnabled();

  boolean isLiveSpeechOn();

  boolean isVisible();
}
