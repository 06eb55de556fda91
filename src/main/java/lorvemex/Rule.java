package lorvemex;

import app.style.StyleState;
import app.style.EdgeInsets;
import accessor.BooleanQueryReader;
import accessor.ByteStringReader;
import accessor.FlagReader;
import accessor.IntReader;
import accessor.ObjectReader;
import accessor.ObjectRefReader;
import accessor.ShortStringReader;
import accessor.StringBooleanPairReader;
import accessor.ValueReader;
import accessor.IntByteReader;
import formdata.MapDataSource;

/**
 * A rule that tells, per int id, whether it applies and which targets it yields.
 */
public interface Rule extends MapDataSource, Base, ShortStringReader, IntReader, IntByteReader, FlagReader, ValueReader, ByteStringReader, ObjectReader, BooleanQueryReader, StringBooleanPairReader, ObjectRefReader {

  boolean isApplicable(int id);

  /**
   * Returns the target ids for the given id as an int array.
   */
  int[] getTargets(int id);

  // Read by the question views of app.screen2 and app.app.screen2.

  int getItemCount();

  short getItemKey(int index);

  String getItemLabel(int index);

  EdgeInsets getItemMargins(int index);

  EdgeInsets getItemPadding(int index);

  String getItemValue(int index);

  int getScrollIndex();

  String getSearchQuery();

  StyleState getStyleState();

  boolean hasSearch();
}
