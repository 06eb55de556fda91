package listeners;

/**
 * Adds level, cancel, position and volume callbacks to open and close.
 */
public interface VolumeListener
        extends OpenCloseListener
{
    void onRemove(int paramInt);

    void onCancel();

    void onPosition(int paramInt, boolean paramBoolean);

    void onVolume(int paramInt, boolean paramBoolean);
}
