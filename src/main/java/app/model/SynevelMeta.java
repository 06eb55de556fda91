/*
 * Builds a Synevel from the five stored header values by setting its fields directly; the second
 * constructor copies another record through the Synevel copy constructor.
 */
package app.model;

import app.synevel.Synevel;

/**
 * The header row of a stored synevel (table Synevel) as the version 14 store reads it; its data
 * is decoded with load.
 */
public class SynevelMeta extends Synevel {
    public SynevelMeta(int muid, short count, byte[] filter, byte flags, byte[] data) {
        this.muid = muid;
        this.count = count;
        // The stored filter column lands in the salt field.
        this.salt = filter;
        this.flags = flags;
        this.data = data;
    }

    public SynevelMeta(SynevelMeta other) {
        super(other);
    }
}
