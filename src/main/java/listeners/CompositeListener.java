/*
 * Joins the open/close callbacks with the finish callback into one listener type.
 */
package listeners;

public interface CompositeListener
        extends OpenCloseListener, FinishListener
{
}
