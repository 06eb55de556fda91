package app.classes;

/**
 * TODO
 */
public interface ClassBackedType {
}
