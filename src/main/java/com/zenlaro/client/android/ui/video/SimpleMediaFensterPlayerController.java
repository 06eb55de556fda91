/*
 * A MediaController that keeps its own reference to the player it controls. This lets the video
 * view and callers reach that player back, and lets the controls be enabled only once a player
 * exists. The video view calls updateControls on every start and pause. Colour customisation sets
 * only the background.
 */
package com.zenlaro.client.android.ui.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MediaController;

import media.control.EventSource;

/**
 * The play, pause and seek controls over a video player, in the colours of the question.
 */
public class SimpleMediaFensterPlayerController extends MediaController {

    public MediaPlayerControl player;
    public EventSource visibilityListener;

    public SimpleMediaFensterPlayerController(Context context) {
        super(context);
    }

    public SimpleMediaFensterPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        // The reference is stored before the superclass takes the player, so
        // getFensterPlayerObject and updateControls both see it.
        this.player = player;
        super.setMediaPlayer(player);
    }

    public MediaPlayerControl getFensterPlayerObject() {
        return player;
    }

    public void setVisibilityListener(EventSource listener) {
        this.visibilityListener = listener;
    }

    /**
     * The first colour, where given, is the background of the controls.
     */
    public void setCustomizationColors(int[] colors) {
        // A null or empty array leaves the background as it was; colours after the first are
        // ignored.
        if (colors != null && colors.length > 0) {
            setBackgroundColor(colors[0]);
        }
    }

    /**
     * Enables the controls once there is a player to drive.
     */
    public void updateControls() {
        // Enabled exactly when a player is attached, and disabled again if null is passed to
        // setMediaPlayer.
        setEnabled(player != null);
    }

    /**
     * Shows the controls for the given time in milliseconds.
     */
    public void showFor(int timeout) {
        // With MediaController, a timeout of 0 keeps the controls up until hide is called.
        show(timeout);
    }
}
