/*
 * Lets header bars read a screen's title and the icon of its screen type.
 */
package app.model;

/**
 * A screen model that shows a header bar: its title and the icon of its screen type. Every
 * formdata.MapDataSource is one (QuestionView's header bars are built from the question).
 */
public interface HeaderModel {
  String getTitle();

  Object getScreenTypeIcon();
}
