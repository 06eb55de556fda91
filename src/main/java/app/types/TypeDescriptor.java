package app.types;

/**
 * A type as a value.
 */
public interface TypeDescriptor {
}
