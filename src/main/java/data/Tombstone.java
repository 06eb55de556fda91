/*
 * A single shared marker object, VALUE, that stands for a removed key and is found by identity.
 */
package data;

/**
 * Marks a key that a merge removed.
 */
public final class Tombstone {

    public static final Object VALUE = new Tombstone();

    private Tombstone() {
    }

    @Override
    public String toString() {
        return "Tombstone";
    }
}
