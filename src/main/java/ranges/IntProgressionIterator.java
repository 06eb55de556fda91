/*
 * Iterates first, first plus step, and so on up to end inclusive, stopping only when the value
 * equals end, so end must be reachable by whole steps.
 */
package ranges;

import java.util.NoSuchElementException;

import collections.IntIterator;

public final class IntProgressionIterator extends IntIterator {
  public final int step;
  public int nextValue;
  public final int end;
  public boolean hasMore;
  
  public IntProgressionIterator(int first, int last, int step) {
    this.step = step;
    this.end = last;
    // For example, first 5, last 1, step -2 gives 5, 3, 1; an empty range starts with hasMore
    // false.
    hasMore = step > 0 ? first <= last : first >= last;
    nextValue = hasMore ? first : last;
  }

  @Override
  public boolean hasNext() {
    return hasMore;
  }

  @Override
  public int nextInt() {
    int value;
    value = nextValue;
    if (nextValue == end) {// 如果下一个数==末尾数就已经走到末尾。
      if (!hasMore) {
        throw new NoSuchElementException();
      }
      hasMore = false;
    } else {
      nextValue += step;// 走向下一个数
    }
    return value;
  }
}
