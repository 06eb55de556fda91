/*
 * A callback pair for being shown and being hidden, neither taking arguments.
 */
package listeners;

public interface VisibilityListener
{
    void onShow();

    void onHide();
}
