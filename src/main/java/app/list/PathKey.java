/*
 * Value key for a category path with an optional number, whose equals and hashCode let it serve as
 * a Hashtable key.
 */
package app.list;

/**
 * Hierarchical key composed from Category names.
 *
 */
public class PathKey {
    /** Path parts (Category names) */
    public final String[] parts;
    /** Optional number (may be null) */
    public final Integer number;

    public PathKey(final String[] parts) {
        this.parts = parts;
        number = null;
    }

    public PathKey(final String[] parts, final Integer number) {
        this.parts = parts;
        this.number = number;
    }

    public boolean hasNumber() {
        return number != null;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null) {
            return false;
        }
        if (!(object instanceof PathKey)) {
            return false;
        }
        final PathKey other = (PathKey) object;
        // Two keys are equal when both numbers are null or equal and their parts match element by
        // element; each element of parts must be non-null, since equals is called on it.
        if (number == null) {
            if (other.number != null) {
                return false;
            }
        } else if (!number.equals(other.number)) {
            return false;
        }
        if (parts.length != other.parts.length) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].equals(other.parts[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is computed only from number and parts, which equals also compares, so equal
        // keys get equal hashes.
        int hash = 0;
        if (number != null) {
            hash = number.intValue();
        }
        for (int i = 0; i < parts.length; i++) {
            hash = i * 31 + parts[i].hashCode();
        }
        return hash;
    }
}
