package media.control;

import android.widget.MediaController.MediaPlayerControl;

/**
 * An interface for a control component that works with the MediaPlayer.
 * <p>
 * This interface defines a set of methods that a control component should implement to interact with a MediaPlayer.
 */
public interface MediaControl {
    /**
     * Sets the MediaPlayer instance that this control should work with.
     *
     * @param player The MediaPlayer instance to work with.
     */
    void setMediaPlayer(MediaPlayerControl player);

    /**
     * Shows the control component.
     */
    void show();

    /**
     * Enables or disables the control component.
     *
     * @param enabled True to enable the control component, False to disable.
     */
    void setEnabled(boolean enabled);

    /**
     * Seeks to the specified position in the media.
     *
     * @param pos The position to seek to.
     */
    void seekTo(int pos);

    /**
     * Hides the control component.
     */
    void hide();
}
