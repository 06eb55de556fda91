package lorvemex;

import accessor.ByteReader;
import accessor.ShortStringReader;
import app.style.Point2;
import calendar.AppointmentList;
import app.style.ThemeProvider;
import formdata.MapDataSource;

/**
 * Question accessors, combining map-backed data with the Base index and key readers.
 */
public interface Question extends MapDataSource, Base, ShortStringReader, ByteReader, ThemeProvider {

  String getQuestionTitle();

  byte getQuestionType();

  /**
   * Question and page numbers are shorts, like qnum and pnum in replies.
   */
  short getQuestionNumber();

  short getPageNumber();

  byte getInputType();

  String getPlaceholder();

  String getDefaultAnswer();

  String getQuestionText();

  AppointmentList getAppointments();

  String getIconName();

  boolean isMultiSelect();

  boolean isSkippable();

  boolean isReadOnly();

  Point2 getTitlePosition();

  Point2 getTextPosition();

  void setInput(String mela);

  String getAnswerText(int id);

  String getGroupName();

  byte getLayoutType();

  String getHelpText();

  boolean hasHelp();

  /**
   * Gives the question that follows, as a short number like the one returned by getQuestionNumber.
   */
  short getNextQuestionNumber();

  // Read by the question views of app.screen2 and app.app.screen2.

  String getActionClientKey();

  short getActionEventId();

  String getAdditionalNavigationLabel();

  String getChangeClientKey();

  short getChangeEventId();

  String getDateClientKey();

  short getDateEventId();

  String getEntryClientKey(int index);

  short getEntryEventId(int index);

  byte getEntryEventType(int index);

  String getEntryValue(int index);

  byte getNextViewMode();

  String getPeriodEnd();

  String getPeriodStart();

  String getSelectedDateValue();

  byte getViewMode();

  boolean hasAdditionalNavigation();

  boolean isDateEventEnabled();

  boolean isScrollToCurrentTime();

  boolean isViewSwitchEnabled();

  void setSelectedDateValue(String text);

  // Read by the calendar views of app.scroll, app.calendar.week and calendar.ui.

  /** Style of the days not selected (those outside the shown month). */
  Point2 getItemStyle();

  /** In design mode the calendar shows no appointments. */
  boolean isDesignMode();
}
