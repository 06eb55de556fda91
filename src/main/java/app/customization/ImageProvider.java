package app.customization;

/**
 * TODO
 */
public interface ImageProvider {
}
