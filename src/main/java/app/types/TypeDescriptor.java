package app.types;

/**
 * TODO
 */
public interface TypeDescriptor {
}
