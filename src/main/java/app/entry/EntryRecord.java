package app.entry;

/** Minimal container for a value and its entry index. */
public class EntryRecord {

  public final String value;
  public final int index;
  public final boolean enabled;

  /**
   * All fields are final, so a record never changes after construction.
   */
  public EntryRecord(String value, int index, boolean enabled) {
    this.value = value;
    this.index = index;
    this.enabled = enabled;
  }
}
