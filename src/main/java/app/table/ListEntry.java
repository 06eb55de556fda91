/*
 * Holds one row of an information list as fixed values: a label, a value, and four flags that tell
 * whether it reacts to clicks, which action style it takes and whether it heads a section.
 */
package app.table;

/**
 * One row of an information list: its label and value, whether it can be clicked, is shown in
 * the action style (rowSelected, indexSelected) or is a section header.
 */
public class ListEntry {
    public final String label;
    public final String value;
    public final boolean clickable;
    public final boolean rowSelected;
    public final boolean indexSelected;
    public final boolean header;

    public ListEntry(String label, String value, boolean clickable, boolean rowSelected, boolean indexSelected, boolean header) {
        this.label = label;
        this.value = value;
        this.clickable = clickable;
        this.rowSelected = rowSelected;
        this.indexSelected = indexSelected;
        this.header = header;
    }
}
