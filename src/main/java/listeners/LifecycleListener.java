/*
 * Four no-argument callbacks for beginning, ending, pausing and resuming, in no enforced order.
 */
package listeners;

public interface LifecycleListener
{
    void onBegin();

    void onEnd();

    void onPause2();

    void onResume2();
}
