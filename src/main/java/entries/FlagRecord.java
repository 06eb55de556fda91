/*
 * Builds an extra record for one muid from its rating and its favorite, published, hidden and
 * locked flags, with auxBytes as its data.
 */
package entries;

import app.synevel.SynevelExtra;

public class FlagRecord extends SynevelExtra {
    public FlagRecord(int muid, byte rating, boolean isFavorite, boolean isPublished, boolean isHidden, boolean locked, byte[] auxBytes) {
        this.muid = muid;
        this.rating = rating;
        this.isFavorite = isFavorite;
        this.isPublished = isPublished;
        this.isHidden = isHidden;
        this.locked = locked;
        this.data = auxBytes;
    }
}
