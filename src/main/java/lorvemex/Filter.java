package lorvemex;

import accessor.BooleanIndexReader;
import accessor.BooleanQueryReader;
import accessor.ByteReader;
import accessor.ObjectReader;
import accessor.ShortStringReader;
import accessor.ValueReader;
import app.directions.Route2;
import formdata.MapDataSource;

/**
 * Map-oriented filter settings with markers addressed by int id.
 */
public interface Filter extends MapDataSource, Base, ShortStringReader, ByteReader, ObjectReader, ValueReader, BooleanQueryReader, BooleanIndexReader {

  boolean isMarkerVisible(int pos);

  /**
   * Latitude and longitude are doubles read per marker id.
   */
  double getLatitude(int gid);

  boolean isZoomEnabled();

  boolean isRouteShown();

  Route2 getRoute();

  double getLongitude(int pos);

  String getMarkerText(int gid);

  boolean isMarkerSelected(int in);

  String getMarkerTitle(int gid);

  /**
   * The map type and the map title are returned as strings.
   */
  String getMapType();

  int getMarkerColor(int vindex);

  String getMapTitle();
}
