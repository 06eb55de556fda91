/*
 * An integer option with a checked flag; when either is omitted, value is 0 and checked is false.
 */
package app.focus.events;

public class Option {
  public final int value;
  public final boolean checked;

  public Option() {
    this(0);
  }

  public Option(int value) {
    this.value = value;
    checked = false;
  }

  public Option(int value, boolean b) {
    this.value = value;
    this.checked = b;
  }

}
