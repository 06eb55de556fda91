/*
 * Adds a single no-argument finish callback to the open/close pair.
 */
package listeners;

public interface FinishListener
        extends OpenCloseListener
{
    void onFinish();
}
