/*
 * A callback pair for running and for resetting, neither taking arguments nor returning anything.
 */
package listeners;

public interface RunListener
{
    void onRun();

    void onReset();
}
