/*
 * Wraps a Vector of Token objects together with an expected count. The string passed to the
 * constructor is not stored, and get casts each item to Token.
 */
package app.model3;

import java.util.Vector;

public class ItemList {
    public Vector items = new Vector();
    public int expected;

    public ItemList(String str, int expected) {
        this.expected = expected;
    }

    public int size() {
        return this.items.size();
    }

    public Token get(int index) {
        return (Token)this.items.get(index);
    }
}
