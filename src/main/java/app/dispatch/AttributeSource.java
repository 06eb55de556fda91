package app.dispatch;

/**
 * The source of the client's stored properties (a PropertiesStore).
 */
public interface AttributeSource {
}
