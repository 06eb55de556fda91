package lorvemex;

import app.style.EdgeInsets;
import formdata.MapDataSource;

/**
 * A named item that is configured, active and has a margin.
 */
public interface Named extends MapDataSource {

  boolean isConfigured();

  /** The margin of the view: the question's margins. */
  default EdgeInsets getMargin() { return getMargins(); }

  String getName();

  boolean isActive();

  // Read by the question views of app.screen2 and app.app.screen2.

  boolean hasLoadingPage();

  boolean isLoadingDialogEnabled();
}
