/*
 * Step-one inclusive range where first greater than last means empty; all empty ranges are equal
 * and hash to minus one regardless of bounds.
 */
package ranges;

public final class IntRange extends IntProgression {

  public static final IntRange NULL_RANGE = null;
  /**
   * Start 1 and end 0 make this range empty.
   */
  public static final IntRange EMPTY = new IntRange(1, 0);

  public IntRange(int startInclusive, int endInclusive) {
    super(startInclusive, endInclusive, 1);
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof IntRange) {
      if (!isEmpty() || !((IntRange) other).isEmpty()) {
        IntRange ir = (IntRange) other;
        if (first != ir.first || last != ir.last) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return isEmpty()
        ? -1
        : first * 31 + last;
  }

  @Override
  public boolean isEmpty() {
    return first > last;
  }

  @Override
  public String toString() {
    // Prints bounds as they are, so EMPTY shows as 1..0.
    return first + ".." + last;
  }
}
