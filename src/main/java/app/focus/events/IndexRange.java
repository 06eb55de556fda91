/*
 * An immutable pair of start and end indices; their order is not checked.
 */
package app.focus.events;

public class IndexRange {
  public final int start, end;

  public IndexRange(int start, int end) {
    this.start = start;
    this.end = end;
  }
}
