/*
 * Holds per-entry selection flags and a display order for a Table, sized from the table's entry
 * and index counts; reset sets every flag to true and the order to 0, 1, 2, and so on.
 */
package app.search;

import app.table.Table;

/** Minimal in-memory state used while searching and filtering entries. */
public class EntryIndex {

  public final int size;
  public int entryCount;
  public final boolean multiSelect;
  public String[] labels;
  public final boolean[] selected;
  public int[] order;

  public final Table source;

  public EntryIndex(Table source) {
    this.source = source;
    selected = new boolean[source.getEntryCount()];
    multiSelect = true;
    size = source.getIndexCount();
    labels = new String[size];
    reset();
  }

  /**
   * The constructor calls this after selected and size are set; it rereads entryCount from the
   * table, so three entries give order {0, 1, 2}.
   */
  public void reset() {
    labels = new String[size];
    entryCount = source.getEntryCount();
    for (int i = 0; i < selected.length; i++) {
      selected[i] = true;
    }
    order = new int[entryCount];
    for (int i = 0; i < selected.length; i++) {
      order[i] = i;
    }
  }
}
