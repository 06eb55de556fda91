/*
 * A token with a name, start and end ints, and optional kind, label and priority that start as -1
 * or null. compareTo treats every pair as equal.
 */
package app.model3;

import app.model4.Sortable;

public class Token
implements Sortable {
    public String name;
    public int start;
    public int end;
    public short kind = -1;
    public String label = null;
    public int priority = -1;
    public String value;
    @Override
    public int compareTo(Object object) {
        return 0;
    }
}
