package app.core;

/**
 * The fonts that the client ships as assets (a FontLoader).
 */
public interface AssetLoader {
}
