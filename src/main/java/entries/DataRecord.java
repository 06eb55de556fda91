package entries;

import app.synevel.Synevel;

public class DataRecord extends Synevel{
    /**
     * Builds a record from an existing Synevel through the superclass constructor.
     */
    public DataRecord(Synevel source) {
        super(source);
    }

    /**
     * The salt and auxBytes arrays are kept by reference.
     */
    public DataRecord(int muid, int count, byte[] salt, byte flags, byte[] auxBytes, long stamp) {
        this.muid = muid;
        this.count = count;
        this.salt = salt;
        this.flags = flags;
        this.data = auxBytes;
        this.stamp = stamp;
    }
}
