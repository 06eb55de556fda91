/*
 * A table of Answer entries whose type, name and visibility are read by index. The other fields
 * start empty with lastIndex at -1, and mode is fixed at construction.
 */
package app.model3;

import app.masterdata.Answer;

import java.util.Hashtable;

public class Table {
    public Answer[] entries;
    public byte[] data;
    public Hashtable map;
    public int count;
    public int lastIndex;
    public final byte mode;

    public Table(byte mode) {
        this.entries = new Answer[0];
        this.data = new byte[0];
        this.map = new Hashtable();
        this.count = 0;
        this.lastIndex = -1;
        this.mode = mode;
    }

    public byte getType(int index) {
        byte type = this.entries[index].attributeType;
        // strip the high flag bit
        if ((type & 0xFFFFFF80) != 0) {
            // For example, attributeType -116 (bit pattern 0x8C) yields 12, for which isVisible
            // returns false.
            return (byte) (type & 0x7F);
        }
        return type;
    }

    public String getName(int index) {
        return this.entries[index].answerText;
    }

    public boolean isVisible(int index) {
        // Type 12 is never visible, with or without the high bit. Every other type follows the
        // entry's colSearchable flag.
        if (this.getType(index) != 12) {
            return this.entries[index].colSearchable;
        }
        return false;
    }
}
