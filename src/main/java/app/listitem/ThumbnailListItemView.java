/*
 * A list tile with a thumbnail image over a one-line caption. bindContent creates both views, and
 * the image takes all the spare height. bindDetails gets the thumbnail from a
 * CompositeObjectReader and shrinks it to fit measuredWidth, which bind set beforehand, while
 * keeping its aspect ratio. It then shows the result and records it in the shared bitmaps list.
 */
package app.listitem;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessor.CompositeObjectReader;
import accessor.PrimitiveReader;

public class ThumbnailListItemView extends ListItemView {
    public ImageView thumbnail;
    public TextView caption;

    public ThumbnailListItemView(CompositeObjectReader reader, int itemIndex, int orientation, OnClickListener clickListener) {
        super(reader, itemIndex, orientation, clickListener);
    }

    @Override
    public void bindContent(PrimitiveReader r, int i) {
        // style: thumbnail
        thumbnail = new ImageView(getContext());
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f);
        thumbnail.setLayoutParams(llp);
        contentContainer.addView(thumbnail);

        // style: value text view
        caption = createTextView(1);
        contentContainer.addView(caption);
    }

    @Override
    public void bindDetails(PrimitiveReader r, int i) {
        // style: thumbnail
        final Bitmap bitmap = (Bitmap) ((CompositeObjectReader)r).getThumbnail(i);

        final Bitmap scaled;
        // One pixel is taken off the measured width before fitting.
        final int frameCaret = 1;

        if (bitmap != null) {
            final int picWidth = bitmap.getWidth();
            final int picHeight = bitmap.getHeight();

            final int viewWidth = measuredWidth - frameCaret;

            final int scaledWidth;
            final int scaledHeight;

            // Only wider images are shrunk, e.g. 600x400 with viewWidth 299 gives 299x199; smaller
            // images keep their size and are never enlarged.
            if (picWidth > viewWidth) {
                // Keep aspect ratio
                scaledHeight = (int) (picHeight * ((float) viewWidth / picWidth));
                scaledWidth = viewWidth;
            } else {
                scaledHeight = picHeight;
                scaledWidth = picWidth;
            }

            // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the source bitmap once the
            // thumbnail is extracted.
            scaled = ThumbnailUtils.extractThumbnail(bitmap, scaledWidth, scaledHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        } else {
            scaled = null;
        }

        thumbnail.setImageBitmap(scaled);

        // style: value text view
        bindText(caption, r, i);

        // The scaled bitmap is recorded even when it is null.
        bitmaps.add(scaled);
    }
}
