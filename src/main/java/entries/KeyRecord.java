/*
 * Creates a variable from a key and its data through the superclass.
 */
package entries;

import app.synevel.Variable;

public class KeyRecord extends Variable {
    public KeyRecord(String key, byte[] data) {
        super(key, data);
    }
}
