/*
 * Per-layer float values, a speed and a scale, looked up by int.
 */
package app.geometry;

public interface FloatLookup {
    float getSpeed(int layer);
    float getScale(int layer);
}
