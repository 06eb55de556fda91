/*
 * Plays one video from a URI with request headers, optionally seeking to a start position once
 * opened. Start and pause go through to the VideoView and then ask the attached controller to
 * refresh its controls. Callers set mediaUri, mediaHeaders and startPosition before calling
 * openMedia. releasePlayer either stops playback for good or only suspends it.
 */
package com.zenlaro.client.android.ui.video;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.Map;

/**
 * A video player for one media address, started at a given position, which tells its controls
 * when it starts or pauses.
 */
public class FensterVideoView extends VideoView {

    public Uri mediaUri;
    public Map<String, String> mediaHeaders;
    public int startPosition;
    public int viewWidth;
    public SimpleMediaFensterPlayerController playStateListener;

    public FensterVideoView(Context context) {
        super(context);
    }

    public FensterVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPlayStateListener(SimpleMediaFensterPlayerController listener) {
        this.playStateListener = listener;
    }

    public void setViewWidth(int width) {
        this.viewWidth = width;
        // The layout is requested again so the stored width can take part in the next measure
        // pass.
        requestLayout();
    }

    /**
     * Opens mediaUri with mediaHeaders, at startPosition.
     */
    public void openMedia() {
        setVideoURI(mediaUri, mediaHeaders);
        if (startPosition > 0) {
            // A position of 0 or less keeps playback at the start.
            seekTo(startPosition);
        }
    }

    /**
     * Frees the player; with clearTarget also the wish to play.
     */
    public void releasePlayer(boolean clearTarget) {
        if (clearTarget) {
            // stopPlayback releases the player and drops the current video.
            stopPlayback();
        } else {
            // suspend frees the player but keeps the video, so VideoView.resume can reopen it.
            suspend();
        }
    }

    @Override
    public void start() {
        super.start();
        // The controller is told after the state has changed, so updateControls sees the new
        // state.
        notifyPlayState();
    }

    @Override
    public void pause() {
        super.pause();
        notifyPlayState();
    }

    void notifyPlayState() {
        if (playStateListener != null) {
            playStateListener.updateControls();
        }
    }
}
