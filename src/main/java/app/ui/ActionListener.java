package app.ui;

import formdata.MapDataSource;

/**
 * Listener notified with a data source
 * 
 */
public interface ActionListener {
  /**
   * Called with the data source the action produced.
   */
  void onCompleted(MapDataSource dataSource);
}
