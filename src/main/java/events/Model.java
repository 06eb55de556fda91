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

  ValueProvider getValueProvider();

  Point2 getTitleFont();

  StyleState getStyle();

  Point2 getOkButtonFont();

  Object getItem(int row);

  String getTitle();

  byte getHeaderSeparatorStyle();

  Level getSound();

  byte getHeaderSeparatorWeight();

  Object getScreenTypeIcon();

  byte getFooterSeparatorStyle();

  Point2 getBackButtonFont();

  double getRatio();

  byte getAlignment();

  boolean isVibrate();

  boolean isScrollbarVisible();

  boolean isHeaderSeparatorVisible();

  String getCaption();

  byte getFooterSeparatorWeight();

  boolean isFooterSeparatorVisible();

  String getLabel();

  // The members below are the ones above under the names of other callers.

  default byte getTitleAlignment() {
    return getAlignment();
  }

  default ValueProvider getImageProvider() {
    return getValueProvider();
  }

  default ValueProvider getValues() {
    return getValueProvider();
  }

  default StyleState getStyleSettings() {
    return getStyle();
  }

  default int getFooterSeparatorColor() {
    StyleState style = getStyle();
    return style == null ? 0 : style.getFooterSeparatorStyle();
  }

  /** The value of the platform option with the given id (SettingsStore): the state's item. */
  default Object getProperty(int id) {
    return getItem(id);
  }

  /** The value of a platform option that holds an orientation ("Enabled", "Portrait", "Landscape"). */
  default Object getOrientation(int id) {
    return getItem(id);
  }

}
