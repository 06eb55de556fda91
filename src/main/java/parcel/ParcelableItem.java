package parcel;

/**
 * A value that can be handed between components, such as a set of audio attributes.
 */
public interface ParcelableItem {
}
