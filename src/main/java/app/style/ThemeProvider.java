/*
 * Supplies a theme: metrics, several Point2 values, the paint ValueProvider, shadow and typeface
 * Descriptors, and three boolean flags.
 */
package app.style;

import app.table.Descriptor;

public interface ThemeProvider {
    MetricsSource getMetrics();

    Point2 getOrigin();

    ValueProvider getPaintProvider();

    boolean isAntialiased();

    Descriptor getShadow();

    boolean isEnabled();

    boolean isDithered();

    Point2 getOffset();

    Point2 getScale();

    Descriptor getTypeface();

    Point2 getBounds();
}
