/*
 * Displays a question as a vertical list of rows, each pairing a text with an optional image
 * placed above, left, right or below it, or a spacer row. Four parallel lists (rowLayouts,
 * textViews, imageViews, imageHolders) keep one entry per model item at the same index as
 * imageContainer's children. onVolume inserts an entry into all of them, onPosition removes it
 * from all of them, and refreshItemView rebinds one row in place. loadBitmap decodes images to fit
 * the stored screen width, and no image is loaded when all image data together exceeds the size
 * limit. Tapping an image opens it full size, with the view id used as the model index; onCancel
 * renumbers those ids.
 */
package app.screen2;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.client.ClientProxy;
import formdata.MapDataSource;
import app.error.AppException;
import app.imaging.BitmapHolder;
import app.imaging.BitmapUtils;
import app.questions.ScrollingQuestionView;
import app.spacer.SpacerView;
import app.style.Point2;
import app.ui.listeners.ViewFactory;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import app.screen.AbstractScreen;
import app.dispatch.StartupDelegate;
import app.util3.BitmapPool;
import lorvemex.Header;
import listener.BooleanListener;
import listeners.RunListener;
import listeners.TriggerListener;
import listeners.VolumeListener;

public class ImageScreenView extends ScrollingQuestionView implements VolumeListener, TriggerListener, RunListener, BooleanListener, View.OnClickListener {

    public final Header model;
    public ViewGroup contentContainer;
    public ViewGroup imageContainer;
    /**
     * Row views in model order; findItemView relies on index n here being the row of item n.
     */
    public List<View> rowLayouts = new ArrayList<>();
    public List<View> textViews = new ArrayList<>();
    public List<View> imageViews = new ArrayList<>();
    public ScreenSize screenSize;
    /**
     * Set to false at most once, in the constructor; once false, onVolume drops the image view
     * from every new row instead of decoding.
     */
    public boolean withinSizeLimit = true;
    /**
     * Every branch of onVolume adds one holder, with a null bitmap for spacers and rows without an
     * image, so get(index) in refreshItemView and onPosition finds an entry for each row.
     */
    public final List<BitmapHolder> imageHolders = new ArrayList<>();

    public ImageScreenView(View argContentView, MapDataSource argModel, boolean dense, AbstractScreen argActivity, Refreshable argListener, StartupDelegate delegate, ScreenSize screenSize) {
        super(argContentView, argModel, dense, argActivity, argListener, delegate, false);

        model = (Header) argModel;
        this.screenSize = screenSize;
        // In portrait the rows go straight into this view; in landscape a header bar is added and
        // the rows go into the content view inside a scroll view.
        if (portrait) {
            contentContainer = this;
            addAttachmentBar(model, this);
        } else {
            createHeaderBar(model);
            View scrollView = StyleDrawables.createSimpleScrollView(model);
            addView(scrollView);
            contentContainer = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
        }

        int itemCount = model.getCount();
        int imageData = 0;

        // Calculate the total image data size //
        for (int n = 0; n < model.getCount(); n++) {
            if (model.getImageData(n) != null) {
                imageData = imageData + model.getImageData(n).length;
            }
        }

        // Report only once that all images exceed the overall 25MB limit per question //
        if (imageData > 26214400) {
            withinSizeLimit = false;
            AppException appException = new AppException((short) 291, "Max. data size limit of 26214400 bytes for all images per question is exceeded", null, (byte) 2);
            eventSink.reportException(appException);
        }

        // Question text //
        addQuestionText(model.getQuestionText(), contentContainer);
        LinearLayout layout = new LinearLayout(getContext());
        imageContainer = layout;
        // Orientation 1 is LinearLayout.VERTICAL, so rows stack top to bottom.
        layout.setOrientation(1);
        contentContainer.addView(imageContainer);

        for (int position = 0; position < itemCount; position++) {
            // Each call inserts at an index equal to the current list sizes, so the lists end up
            // in model order.
            onVolume(position, true);
        }

        setContentDescription("ImageScreenView");
    }

    @Override
    public void applyLayout(ScreenSize screenSize) {
        // Only stores the size; decoded bitmaps keep their old scale until refreshItemView or
        // onVolume decodes them again.
        this.screenSize = screenSize;
    }

    @Override
    public View findItemView(int position) {
        return rowLayouts.get(position);
    }

    @Override
    public int getItemTop(View view) throws Exception {
        // Adds the parent's top to the row's top, giving the row's offset inside the parent's own
        // container; a parent at 120 px and a row at 40 px give 160.
        int menuHeight = ((View) view.getParent()).getTop();
        int itemHeight = view.getTop();
        return menuHeight + itemHeight;
    }

    public final Bitmap loadBitmap(int index) {
        // Left and right images get half the width so the text keeps the other half; with a 1080
        // px screen, types 3 and 4 decode to at most 540 px and the other types to 1080 px.
        int width = screenSize.width;
        byte imageType = model.getImageType(index);
        int maxWidth = width;
        if ((imageType == 3) || (imageType == 4)) {
            maxWidth = width / 2;
        }

        BitmapPool imageResult = BitmapUtils.decodeBitmap(model.getImageData(index), 2, maxWidth);
        // Status 0 is success and returns the decoded item. Status 6 shows a memory error and then
        // runs into case 4, which returns null. Statuses 1 and 2 report the size or dimension
        // exception. Any other status reports corrupt data. Every failure returns null, and
        // callers treat null as a row without an image.
        switch (imageResult.size) {
            case 0: 
                break;

            case 6:
                ClientProxy.showMemoryError("Image data too large", ClientProxy.getInstance().host);

            case 4:
                return null;

            case 1:
            case 2:
                AppException appException = new AppException((short) 291, "The image provided exceeds the data size of 5242880 bytes or the dimension limit of 16058880 pixels per image", null, (byte) 2);
                eventSink.reportException(appException);
                return null;

            default:
                AppException e = new AppException((short) 291, "The provided image data was corrupt and could not be loaded", null, (byte) 2);
                eventSink.reportException(e);
                return null;
        }

        return (Bitmap) imageResult.items;
    }

    @Override
    public void onCancel() {
        // Renumbers all three view lists by position, so after removals each image view's id again
        // matches the model index that onClick passes to getImageData.
        assignIds(rowLayouts);
        assignIds(textViews);
        assignIds(imageViews);
    }

    public void assignIds(List<View> views) {
        // n keeps the id being assigned before the increment; an empty list returns on the first
        // check without setting any id.
        int id = 0;
        Iterator<View> iterator = views.iterator();
        while (true) {
            int n = id;
            if (!iterator.hasNext()) return;
            View view = iterator.next();
            view.setId(id);
            id = n + 1;
        }
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void refreshItemView(int index) {
        int count = model.getCount();
        // Reads the row from imageContainer by index, which relies on the container's children
        // staying in the same order as the lists.
        View view = imageContainer.getChildAt(index);
        // Spacer rows have no text or image, so they are only rebound and restyled.
        if (view instanceof SpacerView) {
            SpacerView spacerView = (SpacerView) view;
            spacerView.bind(model, index);
            ViewStyles.applyMarginsToViews(model.getMargins(index), spacerView);
            ViewStyles.applyPaddingToViews(model.getPadding(index), spacerView);
            return;
        }
        
        LinearLayout layout = (LinearLayout) view;
        TextView textView = (TextView) textViews.get(index);
        Point2 style = model.getStyleAt(index);
        byte alignment = model.getAlignAt(index);
        String text = model.getTextAt(index);
        byte imageType = model.getImageType(index);
        ViewStyles.applyTextStyleWithGravity(textView, style, alignment, style.color);
        textView.setText(text);

        // Remove image //
        ImageView imageView = (ImageView) imageViews.get(index);
        // Whether the image view is in the row is read before the bitmap is cleared; it decides
        // below whether the image view must be put back into the row.
        boolean isShown = imageView.getParent() != null;
        imageView.setImageBitmap(null);
        imageHolders.get(index).recycle();

        // Set image //
        Bitmap bitmap = this.loadBitmap(index);
        // The holder is replaced even when bitmap is null, so each row keeps one holder.
        imageHolders.set(index, new BitmapHolder(bitmap));

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(VISIBLE);

            // Image item wasn't visible before //
            if (!isShown) {
                // Types 2 and 3 put the image at child 0, ahead of the row's other children; type
                // 4 and the rest put it at child 1, after the first child.
                if (imageType == 2) {
                    layout.addView(imageView, 0);
                } else if (imageType == 3) {
                    layout.addView(imageView, 0);
                } else if (imageType == 4) {
                    layout.addView(imageView, 1);
                } else {
                    layout.addView(imageView,1);
                }
            }
        } else {
            // 4 is View.INVISIBLE; the view is also removed from the row so it takes no space, and
            // a later refresh adds it back through the isShown check.
            imageView.setVisibility(4);
            layout.removeView(imageView);
        }

        ViewStyles.applyMarginsToViews(model.getMargins(index), layout);
        ViewStyles.applyPaddingToViews(model.getPadding(index), layout);
    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }

    public void onClick(View view) {
        if (view != null) {
            // The id was set to the row index in onVolume or by onCancel, and it is used directly
            // as the model index.
            int index = view.getId();
            if (model.getImageData(index) != null) {
                ClientProxy.getInstance().showFullSizeImage(model.getImageData(index), this);
            }
        }
    }

    public Object getEventData() {
        return null;
    }

    @Override
    public void onPosition(int index, boolean dialog) {

        // Release bitmap //
        if (imageViews.get(index) instanceof ImageView) {
            ((ImageView) imageViews.get(index)).setImageBitmap(null);
        }

        // Dispose image //
        imageHolders.get(index).recycle();
        // Removing the same index from every list and from the container shifts later rows down by
        // one; their image ids stay one too high until onCancel renumbers them.
        imageHolders.remove(index);

        ((LinearLayout) rowLayouts.get(index)).removeAllViews();
        imageContainer.removeViewAt(index);
        rowLayouts.remove(index);
        imageViews.remove(index);
        textViews.remove(index);
    }

    @Override
    public void onDetached() {
        super.onDetached();

        // The posted task runs later on the view's message queue, so the rows are removed and the
        // holders recycled after finishActivityForRequest below has already been called.
        post(new Runnable() {
            public void run() {

                // Remove image rows //
                imageContainer.removeAllViewsInLayout();

                // Dispose images //
                for (BitmapHolder pool : ImageScreenView.this.imageHolders) {
                    if (pool != null)
                        pool.recycle();
                }
            }
        });

        ClientProxy.getInstance().finishActivityForRequest(1);
    }

    @Override
    public void onVolume(int index, boolean dialog) {
        LinearLayout imageRow;
        byte type = model.getItemType(index);
        // Item type 9 marks a spacer row.
        boolean isSpacer = type == 9 ? true : false;

        if (isSpacer) {
            // A spacer row has no text or image, so a fresh TextView and the spacer row itself
            // fill its textViews and imageViews slots and an empty holder fills imageHolders,
            // keeping the four lists aligned.
            imageRow = ViewFactory.createStatusView(this.getContext(), model, index);
            // Inserted at index, like the other lists.
            textViews.add(index, new TextView(this.getContext()));
            imageViews.add(index, imageRow);
            imageHolders.add(index, new BitmapHolder(null));
        }

        // Create image row //
        else {
            byte imageType = model.getImageType(index);
            Point2 style = model.getStyleAt(index);
            byte alignment = model.getAlignAt(index);
            String text = model.getTextAt(index);
            // The image type picks the row layout: 2 top, 3 left, 4 right; type 1 and any unknown
            // type both use the bottom layout.
            switch (imageType) {
                case 2: 
                    imageRow = (LinearLayout) inflater.inflate(R.layout.synevel_image_screen_image_top, null);
                    break;

                case 3: 
                    imageRow = (LinearLayout) inflater.inflate(R.layout.synevel_image_screen_image_left, null);
                    break;

                case 4: 
                    imageRow = (LinearLayout) inflater.inflate(R.layout.synevel_image_screen_image_right, null);
                    break;

                case 1: 
                    imageRow = (LinearLayout) inflater.inflate(R.layout.synevel_image_screen_image_bottom, null);
                    break;

                default:
                    imageRow = (LinearLayout) inflater.inflate(R.layout.synevel_image_screen_image_bottom, null);
                    break;
            }

            // Configure views //
            TextView textView = (TextView) imageRow.findViewById(R.id.ImageItemTextView);
            textViews.add(index, textView);
            ViewStyles.applyTextStyleWithGravity(textView, style, alignment, style.color);
            textView.setText(text);
            ImageView imageView = (ImageView) imageRow.findViewById(R.id.ImageItemImageView);
            // The id is the row index, which onClick later reads as the model index.
            imageView.setId(index);
            imageView.setOnClickListener(this);
            imageView.setPadding(Dimens.listPaddingStart, Dimens.listPaddingEnd, Dimens.listPaddingTop, Dimens.listPaddingBottom);
            // Stays invisible until a bitmap is actually set below.
            imageView.setVisibility(4);
            imageViews.add(index, imageView);
        
            // Skip images when the total size limit is exceeded //
            if (!withinSizeLimit) {
                imageHolders.add(index, new BitmapHolder(null));
                imageRow.removeView(imageView);
            } else {

                // Set or remove image //
                Bitmap bitmap = this.loadBitmap(index);
                if (bitmap != null) {
                    imageHolders.add(index, new BitmapHolder(bitmap));
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(VISIBLE);

                    // Image is loaded //
                    Bitmap itemId = bitmap;
                    if ((imageType == 3) || (imageType == 4)) {
                        int width = itemId.getWidth();
                        int maxWidth = this.screenSize.width;

                        // Image is narrower than half the available width //
                        if (maxWidth / 2 > width) {
                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            int margin = (int) ScreenUtils.dpToPx(6f);
                            // The gap goes on the right of a type 3 (left) image and on the left
                            // of a type 4 (right) image.
                            if (imageType == 3) {
                                param.setMargins(0, 0, margin, 0);
                            } else {
                                param.setMargins(margin, 0, 0, 0);
                            }
                            imageView.setLayoutParams(param);
                        }
                    }

                } else {
                    imageHolders.add(index, new BitmapHolder(null));
                    imageRow.removeView(imageView);
                }
            }
        }

        // The row is inserted at the same index in the list and in the container, so findItemView
        // and refreshItemView see the same row.
        rowLayouts.add(index, imageRow);
        imageContainer.addView(imageRow, index);
        ViewStyles.applyMarginsToViews(model.getMargins(index), imageRow);
        ViewStyles.applyPaddingToViews(model.getPadding(index), imageRow);
    }

    @Override
    public void onChanged(boolean focus) {
    }

    @Override
    public void onOpen() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public boolean setSelectable(boolean stack) {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onDispose() {
    }
}
