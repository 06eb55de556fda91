/*
 * Declares map data: per-point latitude, longitude, exclusion, selectability, separator, field
 * text and number part, together with a count of points. It also exposes a route, the route's
 * active and routing states, the map type and the travel mode. Every method here is abstract, so
 * an implementation decides how the int arguments select a point.
 */
package lorvemex;

import accessor.BooleanIndexReader;
import accessor.BooleanQueryReader;
import accessor.ByteReader;
import accessor.ObjectReader;
import accessor.ShortStringReader;
import accessor.ValueReader;
import app.directions.Route2;
import formdata.MapDataSource;

public interface Filter extends MapDataSource, Base, ShortStringReader, ByteReader, ObjectReader, ValueReader, BooleanQueryReader, BooleanIndexReader {

  boolean isExcluded(int pos);

  double getLatitude(int gid);

  boolean isActiveRoute();

  boolean isRouting();

  Route2 getRoute();

  double getLongitude(int pos);

  String getSeparator(int gid);

  boolean isSelectable(int in);

  String getFieldText(int gid);

  String getMapType();

  int getNumberPart(int vindex);

  String getTravelMode();

  /**
   * The number of the map's points (markers and route points).
   */
  int getCount();
}
