/*
 * Draws an overlay on top of the camera preview: a darkened mask around a framing rectangle, a
 * 2-pixel frame, and, in capture mode, four corner marks. Each onDraw recomputes the framing
 * rectangle from the preview and screen sizes held by the CameraManager2 singleton. It stores the
 * result in the manager's focusRect before reading it back, so other code that reads focusRect
 * sees the rectangle used by the latest draw. The two setters only change flags and do not call
 * invalidate, so their effect appears on the next draw.
 */
package com.zenlaro.client.android.ui.multimedia.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import com.zenlaro.client.android.app.R;

import app.camera2.CameraManager2;
import app.client.DrawableLoader;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.imaging.BitmapUtils;

/**
 * This view is overlaid on top of the camera preview. It adds the viewfinder rectangle and partial
 * transparency outside of it, as well as corner marks around the center in capture mode.
 */
public final class CameraSurfaceBorder extends View {

    /**
     * One Paint is used for the mask, the frame and the corner marks; its color is switched
     * between the drawing steps.
     */
    public final Paint maskPaint;
    /**
     * One Rect is reused for every filled region, so the drawing steps do not allocate rectangles.
     */
    public final Rect scratchRect;

    public final int maskColor;
    public final int frameColor;
    public final int capturingFrameColor;

    public boolean capturing = false;
    /**
     * When true, corner marks are drawn around the canvas center; this starts out true.
     */
    public boolean captureMode = true;

    public CameraSurfaceBorder(Context context, AttributeSet attrs) {

        super(context, attrs);
        maskPaint = new Paint();
        scratchRect = new Rect();

        maskColor = DrawableLoader.getColor(
                context,
                R.color.viewfinder_mask);
        frameColor = DrawableLoader.getColor(
                context,
                R.color.viewfinder_frame);
        capturingFrameColor = DrawableLoader.getColor(
                context,
                R.color.viewfinder_frame_capturing);
    }

    @Override
    public void onDraw(Canvas canvas) {
        CameraManager2 cameraManager = CameraManager2.getInstance();
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        Rect framingRect;
        // when the preview aspect matches, the focus rect covers the whole screen; otherwise it
        // spans the scaled preview width, inset at least by the flash icon width
        if (cameraManager.isPreviewAspectMatching()) {
            ScreenSize screenSize = cameraManager.screenSize;
            cameraManager.focusRect = new Rect(0, 0, screenSize.width, screenSize.height);
        } else {
            int framePadding = BitmapUtils.getBitmapSize(
                    cameraManager.context, R.drawable.co_flash).width; // flash icon width used as frame padding
            Camera.Size previewSize = cameraManager.previewSize;
            // The preview is scaled to fill the screen height. The same factor applied to the
            // preview width gives the width that is actually displayed.
            float scalingFactor = cameraManager.screenSize.height / (float) previewSize.height;
            ScreenSize displayedPreviewSize = ScreenUtils.scaledSize(previewSize.width, previewSize.height, scalingFactor);

            // The border is half of the horizontal space left beside the scaled preview. It is
            // clamped to at least the flash icon width. For example, a 1920-wide screen showing a
            // 1440-wide scaled preview gives a border of 240; with a 96-pixel icon, the frame
            // spans x = 240 to 1680. If the preview is wider than the screen, the border goes
            // negative and the icon width is used instead.
            int border = (cameraManager.screenSize.width - displayedPreviewSize.width)/2;
            if (border<framePadding) {
                cameraManager.focusRect = new Rect(framePadding, 0, cameraManager.screenSize.width-framePadding, cameraManager.screenSize.height);
            } else {
                cameraManager.focusRect = new Rect(border, 0, cameraManager.screenSize.width-border, cameraManager.screenSize.height);
            }
        }

        framingRect = cameraManager.focusRect;

        // Draw the exterior (i.e. outside the framing rect) darkened
        maskPaint.setColor(maskColor);
        // The mask is drawn as four strips: above, left, right and below the framing rectangle.
        // The +1 offsets leave the rectangle's right and bottom edge pixels inside the unmasked
        // area.
        scratchRect.set(0, 0, width, framingRect.top);
        canvas.drawRect(scratchRect, maskPaint);
        scratchRect.set(0, framingRect.top, framingRect.left, framingRect.bottom + 1);
        canvas.drawRect(scratchRect, maskPaint);
        scratchRect.set(framingRect.right + 1, framingRect.top, width, framingRect.bottom + 1);
        canvas.drawRect(scratchRect, maskPaint);
        scratchRect.set(0, framingRect.bottom + 1, width, height);
        canvas.drawRect(scratchRect, maskPaint);

        // The frame color shows whether a capture is in progress, and the corner marks below use
        // the same color.
        if (capturing) {
            maskPaint.setColor(capturingFrameColor);
        } else {
            maskPaint.setColor(frameColor);
        }
        // The four frame edges are each 2 pixels thick: top rows top..top+1, left columns
        // left..left+1, right columns right-1..right, and bottom rows bottom-1..bottom.
        scratchRect.set(framingRect.left, framingRect.top, framingRect.right + 1, framingRect.top + 2);
        canvas.drawRect(scratchRect, maskPaint);
        scratchRect.set(framingRect.left, framingRect.top + 2, framingRect.left + 2, framingRect.bottom - 1);
        canvas.drawRect(scratchRect, maskPaint);
        scratchRect.set(framingRect.right - 1, framingRect.top, framingRect.right + 1, framingRect.bottom - 1);
        canvas.drawRect(scratchRect, maskPaint);
        scratchRect.set(framingRect.left, framingRect.bottom - 1, framingRect.right + 1, framingRect.bottom + 1);
        canvas.drawRect(scratchRect, maskPaint);

        if (captureMode) {
            // The marks are centered on the canvas, not on the framing rectangle, and they outline
            // a box a quarter of the frame's width and height. For a 1440×1080 frame, the box
            // reaches 180 pixels out horizontally and 135 vertically from the center. Each chained
            // integer division truncates.
            Point center = new Point(width/2, height/2);
            Point topLeft = new Point(center.x - (framingRect.width()/4/2), center.y - (framingRect.height()/4/2));
            Point bottomLeft = new Point(topLeft.x, center.y + (framingRect.height() / 4 / 2));
            Point topRight = new Point(center.x + (framingRect.width() / 4 / 2), center.y - (framingRect.height() / 4 / 2));
            Point bottomRight = new Point(center.x + (framingRect.width() / 4 / 2), center.y + (framingRect.height() / 4 / 2));

            // Each arm is one sixteenth of the frame dimension. For a 1440×1080 frame, horizontal
            // arms are 90 pixels and vertical arms are 67, because 67.5 is truncated. The lines
            // use the Paint's default stroke width.
            canvas.drawLine(topLeft.x, topLeft.y, topLeft.x + framingRect.width() / 4 / 4, topLeft.y, maskPaint);
            canvas.drawLine(topLeft.x, topLeft.y, topLeft.x, topLeft.y + framingRect.height() / 4 / 4, maskPaint);
            canvas.drawLine(topRight.x, topRight.y, topRight.x - framingRect.width() / 4 / 4, topRight.y, maskPaint);
            canvas.drawLine(topRight.x, topRight.y, topRight.x, topRight.y + framingRect.height() / 4 / 4, maskPaint);

            canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomLeft.x, bottomLeft.y - framingRect.height() / 4 / 4, maskPaint);
            canvas.drawLine(bottomLeft.x, bottomLeft.y, bottomLeft.x + framingRect.width() / 4 / 4, bottomLeft.y, maskPaint);
            canvas.drawLine(bottomRight.x, bottomRight.y, bottomRight.x - framingRect.width() / 4 / 4, bottomRight.y, maskPaint);
            canvas.drawLine(bottomRight.x, bottomRight.y, bottomRight.x, bottomRight.y - framingRect.height() / 4 / 4, maskPaint);
        }
    }

    public void setCaptureMode(boolean captureMode) {
        this.captureMode = captureMode;
    }

    public void setCapturing(boolean capturing) {
        this.capturing = capturing;
    }

}
