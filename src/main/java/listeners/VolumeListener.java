package listeners;

/**
 * A list view that follows the changes of its items (UpdateBatch): onPosition removes the item at
 * an index, onVolume inserts one there, refreshItemView binds one anew and onCancel renumbers the
 * items after they moved.
 */
public interface VolumeListener
        extends OpenCloseListener
{
    void refreshItemView(int paramInt);

    void onCancel();

    void onPosition(int paramInt, boolean paramBoolean);

    void onVolume(int paramInt, boolean paramBoolean);
}
