package app.model;

import formdata.MapDataSource;

/**
 * A screen model that shows a header bar: its title, margins and padding come from
 * MapDataSource, the icon of its screen type from here.
 */
public interface HeaderModel extends MapDataSource {
  Object getScreenTypeIcon();
}
