package lorvemex;

import accessor.ByteBoolIntReader;
import accessor.ByteStringObjectReader;
import accessor.ByteStringReader;
import accessor.ByteStringValueReader;
import accessor.IntByteReader;
import accessor.ShortStringReader;
import accessor.StringBooleanReader;
import accessor.ValueReader;
import app.geometry.FloatLookup;
import app.style.Point2;
import formdata.MapDataSource;

import java.util.ArrayList;

/**
 * A chart-style message source that joins many reader interfaces. Its methods take either byte
 * type selectors or int item ids.
 */
public interface Message2 extends MapDataSource, StringBooleanReader, FloatLookup, Base, ValueReader, ByteStringValueReader, IntByteReader, ShortStringReader, ByteBoolIntReader, ByteStringObjectReader, ByteStringReader {

  /** The row of the x axis of the chart with this id, or -1. */
  int getXAxisIndex(byte chartId);

  /**
   * The rows of a data column's values, of a chart's data columns and of a chart's limit lines are
   * all chosen by a byte id.
   */
  int[] getColumnIndices(byte dataColumnId);

  /** Whether a data column of the chart has a caption; the chart shows a legend then. */
  boolean hasCaptions(byte chartId);

  boolean isChartDefinitionAt(int index);

  /**
   * Formats a value for the axis in the given row, by the axis' data type.
   */
  String formatValue(int index, double value);

  String getQuotedCaption(int index);

  /** The data type of the axis in the row: 1 durations, 2 bytes, 3 categories. */
  byte getAxisTickCount(int index);

  int getWidthOrDefault(int index);

  Point2 getPoint(int index);

  Point2 getChartBounds(int chartId);

  byte getDataColumnId(int index);

  /** Where the chart's legend sits: 3 right of the chart, else below it. */
  byte getLegendStyle();

  int getHeightOrDefault(int index);

  /** The chart id of the row. */
  byte getChartId(int index);

  String getOptionLabel(byte chartId, String key);

  /**
   * The row's text as a number, and the row's ratio, are floats looked up by row.
   */
  float getAnswerFloat(int index);

  /** The x labels of the chart's values, in order. */
  ArrayList getSeriesNames(byte chartId);

  int[] getChartIndices(byte chartId);

  int[] getLimitLineIndices(byte chartId);

  byte getTitleStyle();

  /** The row of the y axis of the data column with this id, or -1. */
  int getYAxisIndex(byte dataColumnId);

  boolean hasMixedAnswerTypes(byte chartId);

  /** An axis row's label count, -1 for the chart's own choice. */
  float getRatio(int index);

  // Read by the question views of app.screen2 and app.app.screen2.

  default int getItemCount() { return getCount(); }

  // Read by the charts of app.chart2 for a chart definition row.

  Point2 getTitleStyle(int index);

  String getSubtitle(int index);

  Point2 getSubtitleStyle(int index);

  /** Whether charts take the display's height rather than their container's. */
  boolean usesScreenHeight();

  /** How much of the width and of the height a chart takes: 0 to 4 for 1/4 to 3/4, else all. */
  byte getWidthScaleType();

  byte getHeightScaleType();

  /** 1 right, 2 centre, else left. */
  byte getHorizontalAlign(int index);

  byte getVerticalAlign(int index);

  boolean hasBackground(int index);

  Point2 getLegendStyle(byte chartId);

  // Read for a limit line row.

  float getLimitLineValue(int index);

  int getLimitLineColor(int index);

  String getLimitLineLabel(int index);

  Point2 getLimitLineStyle(int index);

  // Read for an axis row.

  Point2 getAxisStyle(int index);

  int getAxisColor(int index);

  /** The axis' bounds; -1.0737418E9 and 1.0737418E9 stand for none. */
  Float getAxisMin(int index);

  Float getAxisMax(int index);

  /** 0 left, 1 right. */
  byte getAxisSide(int index);

  Point2 getStyle(int index);

  // Read for a data column row and a value row.

  String getLabel(int index);

  String getValue(int index);

  String getValueLabel(int index);

  Point2 getFont(int index);

  /** The background of the item, as its reader holds it. */
  default int getBackgroundColor(int idx) { return getCodeInt(idx); }

  /** The number of answers the screen lists (ScreenBase). */
  int getCount();
}
