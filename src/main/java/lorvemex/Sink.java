package lorvemex;

import app.style.EdgeInsets;
import accessor.ByteReader;
import accessor.CompositeObjectReader;
import accessor.CompositeQueryReader;
import accessor.CompositeReader;
import accessor.FloatStringReader;
import accessor.ObjectPrimitiveReader;
import accessor.ObjectStringByteReader;
import accessor.PrimitiveReader;
import accessor.StringByteReaderB;
import accessor.StringIntReader;
import accessor.TypedValueReader;
import formdata.MapDataSource;
import accessor.ShortStringReader;

/**
 * A sink combining many typed readers that also reports completion.
 */
public interface Sink extends MapDataSource, Base, ShortStringReader, ObjectPrimitiveReader, CompositeObjectReader, CompositeReader, FloatStringReader, CompositeQueryReader, StringIntReader, PrimitiveReader, ObjectStringByteReader, StringByteReaderB, TypedValueReader,
    ByteReader {

  /**
   * Reports whether the sink is finished.
   */
  boolean isFinished();

  // Read by the question views of app.screen2 and app.app.screen2.

  byte getAlignment(int index);

  short getFieldId(int index);

  String getFieldName(int index);

  String getFieldValue(int index);

  int getFormId();

  int getItemCount();

  EdgeInsets getMargin();

  boolean isEnabledItem(int index);

  boolean isVisibleItem(int index);

  byte getMode();

  boolean isVertical();
}
