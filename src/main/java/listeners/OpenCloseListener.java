/*
 * The base callback pair that several listener interfaces here extend.
 */
package listeners;

public interface OpenCloseListener
{
    void onOpen();

    void onClose();
}
