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

  int getLimit(byte level);

  /**
   * The start, end and item indices are all chosen by a byte selector.
   */
  int[] getItemIndices(byte id);

  boolean isTypeEnabled(byte prio);

  boolean isItemVisible(int pri);

  /**
   * Formats a double value for the given item id.
   */
  String formatValue(int gid, double point);

  String getItemLabel(int gid);

  byte getStyleAt(int gid);

  int getValueAt(int gid);

  Point2 getStartPoint(int gid);

  Point2 getEndPoint(int index);

  byte getModeAt(int index);

  byte getSecondaryType();

  int getWeight(int index);

  byte getItemType(int index);

  String formatText(byte tran, String node);

  /**
   * The minimum and maximum are float bounds looked up by an int.
   */
  float getMinimum(int called);

  ArrayList getItems(byte k);

  int[] getEndIndices(byte idx);

  int[] getStartIndices(byte idx);

  byte getPrimaryType();

  int getItemCount(byte type);

  boolean isTypeVisible(byte peer1);

  float getMaximum(int player);

  // Read by the question views of app.screen2 and app.app.screen2.

  int[] getChartIndexes(byte type);

  byte getChartType(int index);

  boolean hasChart(int index);

  boolean isLinked(byte type);

  int getItemCount();
}
