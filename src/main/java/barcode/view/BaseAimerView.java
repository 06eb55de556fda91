/*
 * Draws a scanning overlay with a crosshair at the view's centre and a hint line near the bottom,
 * sized from the current width and orientation. The constructor sets the paints and display flags.
 * onStart fetches the shared ScannerController, and onStop uses it to turn the torch off. Each
 * onDraw recomputes sizes through updateSizes, draws, and then calls invalidate, so the overlay
 * redraws continuously. playBeep gives audible feedback through a MediaPlayer held statically in
 * ScanUtils and shared by all instances, while the gesture callbacks consume nothing and the
 * result hooks are left for subclasses.
 */
package barcode.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;

import barcode2.BarcodeResult;
import barcode2.ScannerController;
import logging.ExceptionLogger;

public abstract class BaseAimerView extends FrameListener implements GestureDetector.OnGestureListener {

    /**
     * Used by onStart and playBeep to reach the scanner controller and app resources.
     */
    public Context context = null;

    /**
     * Null until onStart runs; onStop checks for null, so stopping before starting does nothing.
     */
    public ScannerController decoder;

    // Colour and style for drawing aimer
    public Paint aimerPaint;
    public Paint borderPaint;
    public Paint labelPaint;
    public Paint hintPaint;
    public Paint shadowPaint;

    // Size and position of scanning aimer
    public int aimerSize;
    public int centerX;
    public int centerY;

    // Scanning aimer display settings
    public boolean showAimer;
    public boolean beepEnabled;
    public String hintText;
    public boolean hideAimer;
    public boolean hideText;

    /**
     * Any exception while building the paints is logged and swallowed, so later fields may keep
     * their defaults (null or false).
     */
    public BaseAimerView(Context context) {
        super(context);

        try {
            this.context = context;

            aimerPaint = new Paint();
            aimerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            aimerPaint.setColor(Color.argb(255, 238, 49, 36));
            aimerPaint.setStrokeWidth(2);

            borderPaint = new Paint();
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(Color.argb(185, 40, 40, 40));
            borderPaint.setStrokeWidth(6.0f);

            labelPaint = new Paint();
            labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            labelPaint.setColor(Color.WHITE);
            labelPaint.setStrokeWidth(1);
            labelPaint.setTextSize(45);
            labelPaint.setShadowLayer(2f, 2f, 2f, Color.BLACK);

            hintPaint = new Paint();
            hintPaint.setStyle(Paint.Style.FILL);
            hintPaint.setColor(Color.WHITE);
            hintPaint.setStrokeWidth(2);
            hintPaint.setTextSize(35);
            hintPaint.setShadowLayer(2f, 2f, 2f, Color.BLACK);

            shadowPaint = new Paint();
            shadowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            shadowPaint.setColor(Color.GRAY);
            shadowPaint.setAlpha(75);
            shadowPaint.setShadowLayer(6, -6, 0, Color.BLACK);

            // Defaults show the aimer and hint and enable the beep; the crosshair is drawn only
            // while showAimer is true and hideAimer is false.
            showAimer = true;
            beepEnabled = true;
            hintText = "Place barcode completely inside viewfinder";
            hideAimer = false;
            hideText = false;
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    @Override
    public void onStart() {
        try {
            // Obtain the ScannerController instance
            decoder = ScannerController.getInstance(context);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    @Override
    public void onStop() {
        // ScanResultSink.removeView and stopAll call onStop, so the torch is switched off whenever
        // the view stops or is removed.
        try {
            // Switch off the torch if it is on
            if (decoder != null && decoder.isTorchOn()) {
                decoder.setTorch(false);
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Calculate optimal aimerSize based on available viewfinder size.
     *
     * @param width  Available width.
     * @param height Available height.
     */
    public final void updateSizes(int width, int height) {
        try {
            // Get current orientation
            int orientation = getResources().getConfiguration().orientation;

            // Integer division: a 1080-pixel-wide portrait view gives 1080 / 15 = 72 px per
            // crosshair arm, and a 1920-wide landscape view gives 1920 / 19 = 101.
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
                aimerSize = width / 15;
            else
                aimerSize = width / 19;

            // Hint size is capped at 43: width 1080 gives min(43, 43) = 43 and width 1920 gives
            // min(76, 43) = 43. Label size has no cap, so 1080 / 42 = 25.
            hintPaint.setTextSize(Math.min(width / 25, 43));
            labelPaint.setTextSize(width / 42);

            // The crosshair and the horizontally centred hint text both use this centre.
            centerX = width / 2;
            centerY = height / 2;
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Plays the feedback tone if beeping is enabled.
     */
    public void playBeep() {
        // When beepEnabled is false the call returns without sound.
        if (beepEnabled) {
            try {
                // The player is created once on first use and then reused by every view through
                // the static field; looping is off, so each start plays a single tone.
                if (ScanUtils.beepPlayer == null) {
                    int audioId = context.getResources().getIdentifier("hsm_beep", "raw", context.getPackageName());
                    ScanUtils.beepPlayer = MediaPlayer.create(context, audioId);
                    ScanUtils.beepPlayer.setLooping(false);
                }
                // Restart the tone if it is still playing
                if (ScanUtils.beepPlayer.isPlaying()) {
                    // Pausing and seeking to zero makes a quick second scan restart the tone from
                    // the beginning while it is still playing.
                    ScanUtils.beepPlayer.pause();
                    ScanUtils.beepPlayer.seekTo(0);
                }
                ScanUtils.beepPlayer.start();
            } catch (Exception e) {
                ExceptionLogger.logException(e);
            }
        }
    }

    /**
     * Draw viewfinder aimer.
     *
     * @param canvas Canvas to be drawn on.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            // Sizes are recomputed on every frame, so an orientation change shows up even without
            // onSizeChanged.
            updateSizes(getWidth(), getHeight());

            if (showAimer && !hideAimer) {
                ScanUtils.drawCrosshair(canvas, centerX, centerY, aimerSize, aimerPaint);
            }

            // An empty hint or hideText suppresses the text. A null hintText throws here and is
            // logged, which skips the rest of this frame.
            if (hintText.length() > 0 && !hideText) {
                int hintSize = (int) (hintPaint.measureText(hintText));
                // x centres the measured text on centerX, and the baseline sits one text height
                // above the bottom edge; for example, height 1920 with size 43 gives y = 1877.
                canvas.drawText(hintText, centerX - hintSize / 2, getHeight() - hintPaint.getTextSize(), hintPaint);
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        // Because this sits outside the try, the next frame is scheduled even after an exception,
        // which keeps the overlay redrawing continuously.
        invalidate();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false reports the touch as not consumed; the other gesture callbacks return
        // false as well.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        try {
            e1.getRawX();
            e2.getRawX();
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Resets size variables on layout.
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Recomputes sizes as soon as layout supplies new dimensions, before the next draw.
        updateSizes(w, h);

    }

    public void setAimerColor(int color) {
        aimerPaint.setColor(color);
    }

    public void setAccentColor(int color) {
    }

    public void setHideAimer(boolean hide) {
        this.hideAimer = hide;
    }

    public void setText(String text) {
        hintText = text;
    }

    public void setTextColor(int color) {
        hintPaint.setColor(color);
    }

    /**
     * These result and frame hooks do nothing here; subclasses override them to react to decoded
     * barcodes or raw camera data.
     */
    @Override
    public void onResults(BarcodeResult[] list) {
    }

    @Override
    public void onFrame(byte[] rawdata, int length, int degrees) {
    }

}
