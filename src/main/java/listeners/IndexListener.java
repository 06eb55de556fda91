/*
 * Adds to the open/close pair a tick callback that receives one int.
 */
package listeners;

public interface IndexListener
        extends OpenCloseListener
{
    void onTick(int paramInt);
}
