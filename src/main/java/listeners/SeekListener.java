/*
 * Adds to the open/close pair a step with no argument and a seek to an int.
 */
package listeners;

public interface SeekListener
        extends OpenCloseListener
{
    void onStep();

    void onSeek(int paramInt);
}
