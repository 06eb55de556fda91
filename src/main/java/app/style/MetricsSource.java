/*
 * Set of int metrics, such as hue, saturation, brightness and frame, that StyleState extends.
 */
package app.style;

public interface MetricsSource {
    int getCount();

    int getSaturation();

    int getDialogScrollbarColor();

    int getSeed();

    int getBrightness();

    int getHue();

    int getPhase();

    int getSteps();
    int getFrame();
    int getContrast();
}
