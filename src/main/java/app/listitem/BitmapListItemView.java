/*
 * A list tile showing an optional image above a caption. bindContent runs once from the
 * ListItemView constructor and puts an image container and a caption into contentContainer, with a
 * height ratio of 2 to 1. bindDetails then fills them for each item from an ObjectPrimitiveReader.
 * With no bitmap it hides the image area and lets the caption use two lines instead of one.
 */
package app.listitem;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import accessor.ObjectPrimitiveReader;
import accessor.PrimitiveReader;

import app.ui3.MaxSizeImageView;
import app.util3.StringUtils2;

import icons.DensityUtils;

public class BitmapListItemView extends ListItemView {

    public MaxSizeImageView image;
    public TextView caption;
    public LinearLayout imageContainer;

    public BitmapListItemView(ObjectPrimitiveReader reader, int itemIndex, int orientation, OnClickListener clickListener) {
        super(reader, itemIndex, orientation, clickListener);
    }

    @Override
    public void bindContent(PrimitiveReader reader, int itemIndex) {
        imageContainer = new LinearLayout(getContext());
        // One params object, weight 2 with zero height, serves both the container and the image;
        // against the caption's weight 1, the image area gets two thirds of the content height.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 2.0f);
        imageContainer.setLayoutParams(llp);
        imageContainer.setGravity(Gravity.CENTER);
        imageContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.addView(imageContainer);

        image = new MaxSizeImageView(getContext());
        image.setLayoutParams(llp);
        imageContainer.addView(image);

        // The image is capped at 1.25 times DensityUtils.SCALE_48 scaled by the screen density, in
        // both directions, with adjustViewBounds keeping its aspect ratio.
        int maxDim = (int) (DensityUtils.SCALE_48.scale(getContext().getResources().getDisplayMetrics().density) * 1.25f);
        image.setMaxWidth(maxDim);
        image.setMaxHeight(maxDim);
        image.setAdjustViewBounds(true);

        caption = createTextView(1);
        caption.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 0, 1.0f));
        contentContainer.addView(caption);
    }

    @Override
    public void bindDetails(PrimitiveReader r, int i) {
        // The reader must be an ObjectPrimitiveReader or this cast fails.
        final Bitmap bmp = (Bitmap) ((ObjectPrimitiveReader)r).getImage(i);
        image.setImageBitmap(bmp);
        final boolean hasImage = bmp != null;

        // todo: update also color of image?
        imageContainer.setVisibility(hasImage ? View.VISIBLE : View.GONE);
        // Without a caption the image is centred; with one it sits at the bottom of its area,
        // right above the caption.
        imageContainer.setGravity(StringUtils2.isEmpty(r.getCaption(i)) ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        // style: caption
        bindText(caption, r, i);
        caption.setMaxLines(hasImage ? 1 : 2);

        // Keeps the horizontal gravity that bindText set and adds top alignment under an image, or
        // centring when the caption is alone.
        caption.setGravity(caption.getGravity() | (hasImage ? Gravity.TOP : Gravity.CENTER));
    }
}
