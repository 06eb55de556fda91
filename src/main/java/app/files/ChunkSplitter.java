/*
 * Splits a byte array into consecutive chunks of at most 786432 bytes, read in order from a stream
 * over the buffer.
 */
package app.files;

import java.io.ByteArrayInputStream;

import app.util3.StringUtils2;

/** Utility to split a bunch of bytes in chunks of at most 786432 bytes */
public class ChunkSplitter {
  public static byte [][] split(byte [] buffer) throws Exception {
    if (StringUtils2.isEmpty(buffer))
      return null;

    ByteArrayInputStream is = new ByteArrayInputStream(buffer);

    int chunkNumber = buffer.length / 786432;

    try {
      int remaining = buffer.length;

      // One slot more than the count of full chunks; for a length of exactly 786432, chunkNumber
      // is 1, one chunk fills slot 0 and slot 1 stays null.
      byte [][] chunk = new byte [chunkNumber + 1][];

      int index = 0;

      while (remaining > 0) {
        byte [] remainingData;

        if (remaining > 786432)
          remainingData = new byte [786432];
        else
          remainingData = new byte [remaining];

        is.read(remainingData, 0, remainingData.length);

        remaining = remaining - remainingData.length;

        chunk [index] = remainingData;

        index++;
      }

      return chunk;
    }
    finally {
      is.close();
    }
  }
}
