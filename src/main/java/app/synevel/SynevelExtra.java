/*
 * Synevel subclass adding a rating and three flags, which the inherited load leaves untouched.
 */
package app.synevel;

public class SynevelExtra extends Synevel {
    public byte rating;
    public boolean isFavorite;
    public boolean isPublished;
    public boolean isHidden;

    public SynevelExtra() {}
}
