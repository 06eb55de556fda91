/*
 * A checked exception that records a line and a column and formats them as "line:column", so 3 and
 * 14 give "3:14".
 */
package app.model3;

public class PositionException
extends Exception {
    public final int line;
    public final int column;

    public PositionException(int line, int column) {
        this.line = line;
        this.column = column;
    }

    public String format() {
        return "" + this.line + ":" + this.column;
    }
}
