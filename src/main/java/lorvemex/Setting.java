/*
 * Declares a connection setting's name, address, position and proxy settings, along with its
 * active, secure, compressed, available and persistent flags.
 */
package lorvemex;

import app.io.ConnectionInfo;
import app.style.Point2;
import formdata.MapDataSource;

public interface Setting extends MapDataSource {

  boolean isActive();

  Point2 getPosition();

  boolean isSecure();

  boolean isCompressed();

  boolean isAvailable();

  boolean isPersistent();

  String getName();

  String getAddress();

  ConnectionInfo getProxySettings();
}
