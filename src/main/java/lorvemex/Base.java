/*
 * Joins MapDataSource with two reader interfaces and adds an integer index; many data interfaces
 * in this package extend it.
 */
package lorvemex;

import accessor.ByteKeyReader;
import accessor.ObjectRefReader;
import formdata.MapDataSource;

public interface Base extends MapDataSource, ByteKeyReader, ObjectRefReader {

  int getIndex();
}
