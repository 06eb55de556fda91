package lorvemex;

import accessor.ByteKeyReader;
import accessor.ObjectRefReader;

/**
 * Common root for the element interfaces, with byte-key and object-ref access plus an index.
 */
public interface Base extends ByteKeyReader, ObjectRefReader {

  int getIndex();
}
