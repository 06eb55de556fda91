/*
 * One-shot layout listener that fills an image view with the splash bitmap cropped to the root
 * layout's size. It must run after a layout pass, because only then do getWidth and getHeight
 * report real sizes.
 */
package app.client;


import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.inthecheesefactory.thecheeselibrary.widget.AdjustableImageView;

public class ThumbnailLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final LinearLayout layout;
    public final AdjustableImageView thumbnail;

    public final ClientMainActivity activity;

    public ThumbnailLayoutListener(ClientMainActivity activity,
                                   LinearLayout mRoot, AdjustableImageView mThumbnail) {
        this.activity = activity;
        this.layout = mRoot;
        this.thumbnail = mThumbnail;
    }

    @Override
    public void onGlobalLayout() {
        // Unregisters itself first, so later layout passes do not crop the image again.
        this.layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        Bitmap bitmap = this.activity.imageSource.getSplashBitmap();

        int width = this.layout.getWidth();
        int height = this.layout.getHeight();
        // The value 2 is ThumbnailUtils.OPTIONS_RECYCLE_INPUT, so the source bitmap is recycled
        // unless it is returned unchanged.
        Bitmap resized = ThumbnailUtils.extractThumbnail(bitmap, width, height, 2);
        this.thumbnail.setImageBitmap(resized);
    }

}
