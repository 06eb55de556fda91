/*
 * An immutable pairing of an index with an arbitrary object value.
 */
package app.focus.events;

public class IndexedValue {
  public final int index;
  public final Object value;

  public IndexedValue(int index, Object value) {
    this.index = index;
    this.value = value;
  }
}
