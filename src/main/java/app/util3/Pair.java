/*
 * Immutable two-value holder whose equality compares both components with Objects.equals, so null
 * components are allowed.
 */
package app.util3;

import java.util.Objects;

public class Pair<F, S> {
  public final F first;
  public final S second;

  public Pair(F f, S s) {
    this.first = f;
    this.second = s;
  }

  @Override
  public boolean equals(Object pair) {
    if (pair instanceof Pair) {
      return Objects.equals(((Pair) pair).first, first)
              && Objects.equals(((Pair) pair).second, second);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The XOR makes Pair(a, b) and Pair(b, a) hash alike, and a null component counts as 0.
    return (first == null ? 0 : first.hashCode()) ^ (second == null ? 0 : second.hashCode());
  }

  @Override
  public String toString() {
    // Produces, for example, Pair{x 5}; null components print as null.
    StringBuilder builder = new StringBuilder();
    builder.append("Pair{");
    builder
        .append(String.valueOf(first))
        .append(" ")
        .append(String.valueOf(second))
        .append("}");
    return builder.toString();
  }
}
