/*
 * Supplies bytes, whole or by chunk; either read may throw DirectionsException.
 */
package stream;

import app.directions.DirectionsException;

public interface BinarySource {
  public byte[] readBytes() throws DirectionsException;

  public byte[] readChunk() throws DirectionsException;
}
