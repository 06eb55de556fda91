package lorvemex;

import accessor.BooleanIndexReader;
import accessor.ByteReader;
import accessor.ObjectReader;
import accessor.ShortStringReader;
import accessor.ValueReader;
import formdata.MapDataSource;

/**
 * A token with a category, a level and per-depth bounds.
 */
public interface Token extends MapDataSource, Base, ShortStringReader, ByteReader, ValueReader, ObjectReader, BooleanIndexReader {

  byte getCategory();

  Object getValueObject();

  int getCount();

  /**
   * The lower and upper bounds are taken per depth level.
   */
  int getLowerBound(int depth);

  int getUpperBound(int depth);

  byte getLevel();

  boolean isTerminal();
}
