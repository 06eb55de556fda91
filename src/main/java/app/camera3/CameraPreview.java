/*
 * Hosts the camera preview surface. Construction opens the camera through CameraManager2, surface
 * creation starts the preview, and surface destruction stops it and closes the camera. Measuring
 * records the manager's preview size, which layout then uses either to fill the display or to
 * center the surface at full height.
 */
package app.camera3;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import app.camera2.CameraManager2;
import app.ui.util.ScreenUtils;

public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback {

    public final String tag = CameraPreview.class.getSimpleName();

    /**
     * True only when open succeeded; an exception during open leaves it false, and surface
     * destruction resets it.
     */
    public boolean opened = false;

    public final Context context;
    public final SurfaceHolder holder;

    public Camera.Size previewSize;

    public CameraPreview(Context context, String[] orientations, String[] angles) {
        super(context);

        this.context = context;

        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView);

        holder = surfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        try {
            opened = CameraManager2.getInstance().open(context, orientations, angles);
        } catch (Exception e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
    }

    public SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public void onLayout(boolean arg0, int left, int top, int right, int bottom) {
        // Child 0 is the SurfaceView added in the constructor.
        View view = getChildAt(0);
        Log.i("SURFACE", "onMeasure onLayout() changed=" + arg0 + " l=" + left + " t=" + top + " r=" + right + " b=" + bottom);
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (CameraManager2.getInstance().isPreviewAspectMatching()) {
            // Uses the display's size, not this view's bounds.
            view.layout(0, 0, display.getWidth(), display.getHeight());

        } else {
            // previewSize comes from onMeasure, which runs before layout in each view pass. For
            // example, a 1920 x 1080 view with a scaled preview width of 1440 gives aLeft 240, so
            // the surface spans 240 to 1680.
            int width = right - left;
            int height = bottom - top;
            int previewWidth = previewSize.width;
            int previewHeight = previewSize.height;
            float scaleFactor = (float) height / (float) previewHeight;
            // center the preview scaled to the full height horizontally
            int aLeft = (width - ScreenUtils.scaledSize(previewWidth, previewHeight, scaleFactor).width) / 2;
            view.layout(aLeft, 0, width - aLeft, height);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        previewSize = CameraManager2.getInstance().previewSize;
        Log.i("SURFACE", "onMeasure surfaceViewSize=" + previewSize);
        // Exact specs give their size; at-most and unspecified specs give the suggested minimum
        // unless it exceeds an at-most limit.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        Log.i("SURFACE", "onMeasure setMeasuredDimension() width=" + width + " height=" + height);
        setMeasuredDimension(width, height);
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        Log.i("SURFACE", "onSurfaceChanged format=" + format + " width=" + width + " height=" + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("SURFACE", "surfaceCreated() holder=" + holder);
        CameraManager2 cameraManager = CameraManager2.getInstance();
        // Preview starts once per open camera; a failure in setPreviewDisplay is ignored and
        // startPreview still runs.
        if (cameraManager.camera != null && !cameraManager.previewing) {
            try {
                cameraManager.camera.setPreviewDisplay(holder);
            } catch (Exception e) {
            }
            cameraManager.camera.startPreview();
            cameraManager.previewing = true;
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("SURFACE", "surfaceDestroyed()");
        // Preview is stopped before the camera is closed, and opened is cleared so the view no
        // longer reports an open camera.
        CameraManager2.getInstance().stopPreview();
        CameraManager2.getInstance().closeCamera();
        opened = false;
    }

}
