/*
 * Builds a variable record by setting its name, flags, timestamp and data directly.
 */
package entries;

import app.synevel.VariableRecord;

public class CacheRecord extends VariableRecord {
    public CacheRecord(String name, short flags, long timestamp, byte[] data) {
        this.name = name;
        this.flags = flags;
        this.timestamp = timestamp;
        this.data = data;
    }
}
