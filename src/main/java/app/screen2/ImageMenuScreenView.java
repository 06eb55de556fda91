/*
 * Builds an Android question screen that shows a menu image with tappable items on it and reports
 * the chosen item to the screen's listener. The constructor calls sourceChanged to load the menu
 * image from the screen model, then calls setupLayout. setupLayout picks one of four modes and
 * builds either a scroll view around an ImageMenuView or a content layout with a preview image and
 * a PannableImageView. Transparent item views lie over the menu and forward their touches to the
 * current menu view, and the item callbacks turn taps into change events or enqueued events.
 * Rebuilds go through applyLayout, onFinish, resetViews and onConfigurationChanged, all of which
 * reuse setupLayout, and the posted task in onDispose hands every registered BitmapHolder to its
 * recycle method.
 */
package app.screen2;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import app.questions.QuestionView;
import app.screen.AbstractScreen;
import app.dispatch.StartupDelegate;
import app.ui3.Refreshable;
import app.ui.util.ScreenSize;
import app.ui.util.ViewStyles;
import app.style.Point2;
import app.ui2.Dimens;
import app.client.ClientProxy;
import app.util3.StringUtils2;
import app.imagemenu.ImageMenuItem;
import app.imagemenu.ImageMenuView;
import app.imagemenu.PannableImageView;
import app.imagemenu.SelectionListener;
import app.imagemenu.PositionComparator;
import app.imagemenu.YPositionComparator;
import listeners.FinishListener;
import listeners.TriggerListener;
import listeners.RunListener;
import titlebar.TitleBarView;
import headerbar.TitleBarListener;
import headerbar.SwitchViewListener;
import lorvemex.Token;
import formdata.MapDataSource;
import app.data.ChangeEvent;
import logging.Logger;
import config.AnswerTypes;
import app.imaging.BitmapHolder;
import app.imaging.BitmapUtils;
import app.bitmap.BitmapUtils2;
import menuutil.ImageMenuUtils;
import app.layout.LayoutUtils;

import com.zenlaro.client.android.app.R;

/**
 * Screen view for an image menu: a menu image with selectable items placed on top of it.
 */
public class ImageMenuScreenView extends QuestionView implements FinishListener, TriggerListener, RunListener, SelectionListener, TitleBarListener,
        View.OnTouchListener, SwitchViewListener, PannableImageView.ScrollListener {

    //Modes describe the layout of the screen.
    //INITIAL: there is no usable menu image, so a menu bitmap is generated from the item images.
    //BASIC: the menu image is shown inside a scroll view.
    //BASICZOOM: a scaled preview of the menu image is shown; tapping it switches to ITEMS.
    //ITEMS: the pannable menu image is shown together with its item views.
    //The mode can be toggled between BASICZOOM and ITEMS via the screen header button.
    private static final int INITIAL = 0;
    private static final int BASIC = 1;
    private static final int BASICZOOM = 2;
    private static final int ITEMS = 3;
    /**
     * Starts at -1 and is set by setupLayout. While it is still -1, applyLayout matches no case
     * and both isInitialMode and isDetailMode return false.
     */
    public int mode = -1;
    // The menu image, or in INITIAL mode the bitmap generated from the item images.
    public Bitmap sourceBitmap;
    // Preview: Scaled down image of the menu, shown in BASICZOOM mode.
    public Bitmap previewBitmap;
    // Holds the menu items. This is an ArrayList because it gets sorted.
    public final ArrayList<ImageMenuItem> menuItems = new ArrayList<>();
    // Index of the selected item, -1 if none is selected.
    public int selectedIndex = -1;
    // List of bitmap holders for recycling in onDestroy.
    public final List<BitmapHolder> bitmapHolders = new ArrayList<>();
    // Hash of the source bitmap, stored to detect changed contents.
    public int sourceHash = -1;
    // Scale applied to the item bitmaps when the menu image is scaled down to the screen width.
    public double scale = 1;
    // Holds the menu view and the item views.
    public RelativeLayout modeLayout = new RelativeLayout(getContext());
    // Transparent views placed over the items; touches on them are forwarded to the menu view.
    public List<View> dummyViews = new ArrayList<View>();

    // Item views shown in ITEMS mode; they are moved along when the detail view scrolls.
    public List<View> previewViews = new ArrayList<View>();
    
    // Content layout used in BASICZOOM and ITEMS mode.
    public LinearLayout contentLayout;
    // Shows the selected item.
    public TextView menuTextView;
    /**
     * Pannable menu view of the detail modes. It is created only when the menu bitmap could be
     * copied; otherwise it is left null and the switch button is disabled.
     */
    public PannableImageView detailView;
    /**
     * Created only in the detail modes, with this view as its touch listener, so taps on the
     * preview reach onTouch.
     */
    public ImageView previewImageView;
    /**
     * Read once from the model; when false, updateSelectedLabel hides the selection label.
     */
    public boolean showText;

    /**
     * Menu view of BASIC and INITIAL mode, placed in modeLayout inside the scroll view. It is null
     * after a failed copy and after disposal.
     */
    public ImageMenuView basicView;
    /**
     * The data source cast to Token. Every item image, position, label, key and style is read from
     * it by index, from 0 up to getItemCount() minus 1.
     */
    public final Token screenModel;
    /**
     * Built only in BASIC and INITIAL mode.
     */
    public ScrollView scrollView;
    /**
     * In the detail modes this is the screen view itself, so clearing it removes all of the
     * screen's children. In the other modes it is the content view found inside scrollView.
     */
    public ViewGroup contentGroup;
    /**
     * Set by onDispose so that a configuration change arriving after disposal does not rebuild the
     * views.
     */
    public boolean released;

    /**
     * Placeholder item image from the theme. It also sets the maximum item size in
     * createMenuBitmap and the threshold used by isLargerThanPlaceholder.
     */
    public final Bitmap emptyBitmap;
    /**
     * Overlay for items without an image, and the selection label's icon when the selected item
     * has no image. Its height is the target height when a larger icon is scaled down.
     */
    public final Bitmap blankBitmap;
    /**
     * Replaced by applyLayout. Its width bounds the previews, the generated menu and the scaled
     * copy of the menu image.
     */
    public ScreenSize screenSize;

    /**
     * Stays null in portrait when the model has no title. This is possible because portrait never
     * selects a detail mode, and only the detail modes call it without a null check.
     */
    public TitleBarView switchButton;

    /**
     * Fixed in the constructor from the answer type. It decides whether the selection label
     * exists, whether items carry their selected flag, and which tap handler sends events.
     */
    public final boolean selectable;

    /**
     * The theme bitmaps are read before setupLayout because createMenuBitmap needs them.
     * sourceChanged runs first: it loads the menu image into sourceBitmap and returns true when
     * one exists, and that result lets setupLayout choose between BASIC and BASICZOOM in
     * landscape.
     */
    public ImageMenuScreenView(View v, MapDataSource dataSource, boolean isContentViewer, 
            AbstractScreen screen, Refreshable refreshable, StartupDelegate dispatcher, ScreenSize ss) {
        super(v, dataSource, isContentViewer, screen, refreshable, dispatcher);
        screenModel = (Token) dataSource;
        showText = screenModel.isShowSelectedText();

        this.selectable = AnswerTypes.isSelectable(screenModel.getAnswerType());

        this.screenSize = ss;

        emptyBitmap = (Bitmap) theme.getPlaceholderIcon(false);
        blankBitmap = (Bitmap) theme.getBlankIcon();
        setupLayout(false, sourceChanged());

        setContentDescription("ImageScreenImageSelectScreenView");
    }

    /**
     * Rebuilds for a new screen size according to the current mode. INITIAL regenerates the menu
     * through onFinish, and the detail modes rebuild their current view. BASIC tears down the
     * scroll view, clears the item lists that setupLayout appends to, and passes defaultSwitch
     * false, so a landscape screen keeps its mode instead of choosing again between BASIC and
     * BASICZOOM.
     */
    @Override
    public void applyLayout(ScreenSize ss) {
        screenSize = ss;
        switch (mode) {
            case INITIAL:
                onFinish();
                break;
            case BASICZOOM:
                showOverlayMode();
                break;
            case ITEMS:
                showItemsMode();
                break;
            case BASIC:
                removeView(scrollView);
                contentGroup.removeAllViewsInLayout();
                menuItems.clear();
                dummyViews.clear();
                setupLayout(true, false);
                break;
        }
    }

    /**
     * Refreshes the menu after the data changed. A changed menu image rebuilds the whole layout
     * through resetViews. Otherwise the items are recreated from the model in place; menuItems is
     * emptied first because populateMenuItems and createMenuBitmap only append to it.
     */
    @Override
    public void onFinish() {
        if (sourceChanged()) {
            resetViews();
        } else {
            menuItems.clear();
            dummyViews.clear();
            // In INITIAL mode the menu bitmap is generated again and its hash is stored, so the
            // next sourceChanged call compares against it. A copy becomes the base bitmap of
            // basicView, paired with a fresh ARGB_8888 composite of the same size, a canvas on
            // that composite, and the composite shown as the image.
            if (isInitialMode()) {
                sourceBitmap = createMenuBitmap();
                sourceHash = BitmapUtils.hash(sourceBitmap);
                //copy the generated menu bitmap
                Bitmap copy = sourceBitmap.copy(BitmapUtils.getConfig(sourceBitmap), false);
                bitmapHolders.add(new BitmapHolder(copy));
                // The shown image is detached before the old bitmaps are recycled and the new ones
                // are assigned, so the view is not left displaying the bitmaps being recycled.
                basicView.setImageBitmap(null);
                basicView.recycleBitmaps();
                basicView.baseBitmap = copy;
                basicView.compositeBitmap = Bitmap.createBitmap(copy.getWidth(), basicView.baseBitmap.getHeight(),
                        Bitmap.Config.ARGB_8888);
                basicView.canvas = new Canvas(basicView.compositeBitmap);
                basicView.setImageBitmap(basicView.compositeBitmap);
                basicView.setItems(menuItems);
            } else {
                populateMenuItems();
                switch (mode) {
                    case INITIAL:
                    case BASIC:
                    case BASICZOOM:
                        basicView.setItems(menuItems);
                        break;
                    // Each item is moved by LayoutUtils.centerOffset, relative to the base bitmap
                    // size and the item's own bitmap size. The centre is the new top-left plus
                    // half the bitmap size, and the diameter is the bitmap width; a 40 by 40
                    // bitmap placed at (100, 60) gets the centre (120, 80).
                    case ITEMS: {
                        // Place the items on the menu image and redraw the detail view
                        PannableImageView pannable = detailView;
                        pannable.items = menuItems;
                        for (ImageMenuItem item : pannable.items) {
                            Bitmap bitmap = item.getCurrentBitmap();
                            int x = LayoutUtils.centerOffset(item.xPos, pannable.baseBitmap.getWidth(), bitmap.getWidth());
                            int y = LayoutUtils.centerOffset(item.yPos, pannable.baseBitmap.getHeight(), bitmap.getHeight());
                            item.xPos = x;
                            item.yPos = y;
                            item.setCenter(bitmap.getWidth() / 2 + x, bitmap.getHeight() / 2 + y);
                            item.diameter = bitmap.getWidth();
                        }
                        // The canvas is cleared with a CLEAR transfer mode, then the base bitmap
                        // and then every item bitmap are drawn, so items from the previous state
                        // do not remain in the composite.
                        Paint paint = new Paint();
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        pannable.canvas.drawPaint(paint);
                        pannable.canvas.drawBitmap(pannable.baseBitmap, new Matrix(), pannable.paint);
                        for (ImageMenuItem item : pannable.items) {
                            Bitmap bitmap = item.getCurrentBitmap();
                            pannable.canvas.drawBitmap(bitmap, item.xPos, item.yPos, pannable.paint);
                        }
                        pannable.invalidate();
                        break;
                    }
                }
            }
            // Only selectable screens look up menuTextView. In other screens setupLayout removes
            // the selection layout and never sets the field.
            if (selectable) {
                updateSelectedLabel();
            }
        }
    }

    /**
     * Generates the menu bitmap used in INITIAL mode and fills the menu items from the item images.
     * Also sets the selected index.
     */
    public final Bitmap createMenuBitmap() {
        // Height stays 1 unless it is set below. In portrait with no items it is never changed, so
        // the generated menu is one pixel tall.
        selectedIndex = -1;
        int height = 1;
        // The generated menu is 95 percent of the screen width; for a 1080 pixel wide screen that
        // is 1026.
        int width = (int) (screenSize.width * 0.95f);
        int maxItemWidth = emptyBitmap.getWidth();
        int maxItemHeight = emptyBitmap.getHeight();
        if (!portrait) {
            //Avoid overlapping of the last item and the answers box
            int numberOfAnswers = (StringUtils2.isEmpty(screenModel.getQuestionText())) ? 5 : 6;
            if (!selectable) { //The selection box is only shown in selectable screens
                numberOfAnswers--;
            }
            height = screenSize.height - (numberOfAnswers * maxItemHeight);
        }
        int count = screenModel.getItemCount();
        // Looping through the item images, resizing them and creating the menu items.
        int itemHeight = 0;
        for (int i = 0; i < count; i++) {
            Bitmap bmpOverlay;
            Bitmap bmpSrc;

            // Items without an image use the placeholder pair. In portrait, an image is scaled to
            // the placeholder width when either side exceeds the placeholder.
            if (screenModel.getItemImage(i) == null) {
                bmpSrc = emptyBitmap;
                bmpOverlay = blankBitmap;
            } else {
                bmpSrc = screenModel.getItemImage(i);
                if (portrait) {
                    if (bmpSrc.getWidth() > maxItemWidth || bmpSrc.getHeight() > maxItemHeight) {
                        bmpSrc = BitmapUtils2.scaleToWidth(bmpSrc, maxItemWidth);
                    }
                }
                bmpOverlay = ImageMenuUtils.createOverlay(bmpSrc, true, screenModel.getOverlayColor(),
                        screenModel.getOverlayWidth(), screenModel.getOverlayStyle());
            }

            // Only the last item's overlay height survives the loop, and the portrait row layout
            // below uses it as the height of every row.
            itemHeight = bmpOverlay.getHeight();

            // Bitmaps no larger than the placeholder, including the theme placeholder itself, are
            // not registered, so disposal does not recycle them.
            if (isLargerThanPlaceholder(bmpSrc)) {
                bitmapHolders.add(new BitmapHolder(bmpSrc));
                bitmapHolders.add(new BitmapHolder(bmpOverlay));
            }

            int xPos = screenModel.getItemX(i);
            int yPos = screenModel.getItemY(i);
            boolean selected = screenModel.isItemSelected(i);
            // If several items are marked selected, the last one wins. selectedIndex is set even
            // in screens that are not selectable, while the item's own flag is false there.
            if (selected) {
                selectedIndex = i;
            }
            menuItems.add(new ImageMenuItem(bmpSrc, bmpOverlay, xPos, yPos, bmpSrc.getWidth(), i, selectable ? selected : false,
                    screenModel.getItemLabel(i)));
        }

        if (portrait && menuItems.size() > 0) {
            // Group the items by row and spread the rows evenly over the height
            Collections.sort(menuItems, new YPositionComparator());
            // Collections.sort is stable, so items that tie under PositionComparator keep the
            // order of the preceding Y sort.
            Collections.sort(menuItems, new PositionComparator());
            Hashtable<Integer, ArrayList> rowTable = new Hashtable<>();
            // Items are grouped by their exact yPos value, so each distinct value becomes one row.
            for (int n = 0; n < count; n++) {
                ImageMenuItem item = menuItems.get(n);
                Integer yPos = Integer.valueOf(item.yPos);
                ArrayList<ImageMenuItem> items = rowTable.get(yPos);
                if (items == null) {
                    items = new ArrayList<ImageMenuItem>();
                }
                items.add(item);
                rowTable.put(yPos, items);
            }
            // Hashtable keys come in no defined order, so they are copied to an array and sorted
            // ascending to get the rows from top to bottom.
            Enumeration<Integer> e = rowTable.keys();
            int size = rowTable.size();
            int k = 0;
            Integer[] keys = new Integer[size];
            while (e.hasMoreElements()) {
                keys[k] = e.nextElement();
                k++;
            }
            Arrays.sort(keys);
            // The menu height is 110 percent of the rows' total height: 3 rows of 64 pixels give
            // 211. Rows are spread over a range of 0 to 1000 in equal steps, starting half a step
            // down; with three rows the step is 333.33 and the rows get 166, 499 and 832.
            height = (int) (itemHeight * size * 1.10f);
            float step = (1000 / (float) size);
            int[] rows = new int[size];
            for (int m = 0; m < size; m++) {
                if (m == 0) {
                    rows[m] = (int) (step / 2);
                } else {
                    rows[m] = rows[m - 1] + (int) (step);
                }
            }
            int rowNumber = 0;
            for (int a = 0; a < size; a++) {
                ArrayList<ImageMenuItem> items = rowTable.get(keys[a]);
                int itemsInRow = items.size();
                // Both branches give every item in the row the same y value, and x positions stay
                // as they came from the model.
                if (itemsInRow == 1) {
                    items.get(0).yPos = rows[rowNumber];
                } else {
                    for (int b = 0; b < itemsInRow; b++) {
                        items.get(b).yPos = rows[rowNumber];
                    }
                }
                rowNumber++;
            }
        }
        // The returned menu is the bundled icondummy drawable stretched to width by height and
        // registered for recycling. The items are not drawn into it here.
        Bitmap out = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icondummy);
        out = BitmapUtils2.scale(out, width, height);
        bitmapHolders.add(new BitmapHolder(out));
        return out;
    }

    /**
     * Returns true if the menu image has changed since the last check. The stored image is compared with the
     * current one of the screen model and with the stored hash.
     */
    public final boolean sourceChanged() {
        // changed records a new or replaced image. The hash checks below can still report a change
        // when the bitmap object is the same but its pixels differ.
        boolean changed = false;
        if (sourceBitmap == null) {
            sourceBitmap = screenModel.getMenuImage();
            bitmapHolders.add(new BitmapHolder(sourceBitmap));
            if (sourceBitmap != null) {
                changed = true;
            }
        } else if (sourceBitmap != null && !sourceBitmap.equals(screenModel.getMenuImage())) {
            // A different bitmap object counts as changed only if its pixels differ, and the old
            // bitmap is recycled. In INITIAL mode with no model image, the generated bitmap is
            // compared with null, recycled and replaced by null.
            changed = !sourceBitmap.sameAs(screenModel.getMenuImage());
            sourceBitmap.recycle();
            sourceBitmap = screenModel.getMenuImage();
            bitmapHolders.add(new BitmapHolder(sourceBitmap));
        }
        // In INITIAL mode a missing menu image is not a change, so onFinish regenerates the menu
        // in place instead of rebuilding the layout.
        if (isInitialMode() && sourceBitmap == null) {
            return false;
        }
        // The first hash is taken when an image first appears, and that reports a change. This is
        // how the constructor passes true as defaultSwitch when the model has a menu image.
        if (sourceHash == -1) {
            if (sourceBitmap != null) {
                sourceHash = BitmapUtils.hash(sourceBitmap);
                return true;
            }
            return false;
        }
        // An image that has disappeared resets the hash and counts as a change.
        if (sourceBitmap == null) {
            sourceHash = -1;
            return true;
        }
        int hash = BitmapUtils.hash(sourceBitmap);
        if (hash != sourceHash) {
            sourceHash = hash;
            return true;
        }
        return changed;
    }

    @Override
    public void onSwitchViewClicked() {
        // The header button only toggles between the two detail modes; in BASIC and INITIAL mode
        // clicks are ignored.
        if ((mode == BASICZOOM || mode == ITEMS)) {
            if (mode == ITEMS) {
                showOverlayMode();
                mode = BASICZOOM;
            } else {
                showItemsMode();
                mode = ITEMS;
            }
        }
    }

    public final boolean isInitialMode() {
        return mode == INITIAL;
    }

    public final boolean isDetailMode() {
        return mode == BASICZOOM || mode == ITEMS;
    }

    /**
     * Removes the current views, recycles the bitmaps of the menu views and builds the layout again.
     */
    public final void resetViews() {
        // The item lists are cleared because setupLayout appends new items. In the detail modes
        // contentGroup is this view, so every child of the screen is removed; otherwise only the
        // scroll view is detached. setupLayout then runs with defaultSwitch true, so a landscape
        // screen again chooses between BASIC and BASICZOOM by image width.
        menuItems.clear();
        dummyViews.clear();
        if (mode == ITEMS || mode == BASICZOOM) {
            contentGroup.removeAllViews();
        } else {
            scrollView.removeAllViewsInLayout();
            removeView(scrollView);
        }
        if (detailView != null) {
            if (detailView.baseBitmap != null) {
                detailView.baseBitmap.recycle();
                detailView.baseBitmap = null;
            }
            if (detailView.overlayBitmap != null) {
                detailView.overlayBitmap.recycle();
                detailView.overlayBitmap = null;
            }
        }
        if (basicView != null) {
            basicView.recycleBitmaps();
        }
        setupLayout(true, true);
    }

    /**
     * Replaces the preview with a new modeLayout that holds detailView and one transparent view
     * per item. Each view sits at the item's origin, with the item's diameter as width and height,
     * and the views are kept in previewViews so shiftPreviewViews can move them.
     */
    public final void showItemsMode() {
        contentLayout.removeView(questionText);
        contentLayout.removeView(previewImageView);
        contentLayout.removeView(modeLayout);
        modeLayout.removeAllViews();

        // The preview is no longer shown in this mode, so its bitmap is recycled; showOverlayMode
        // creates a new one when switching back.
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
       
        modeLayout = new RelativeLayout(getContext());
        modeLayout.setContentDescription("PreviewMode");
        //Add the detail view to the modeLayout
        modeLayout.addView(detailView);

        previewViews = new ArrayList<View>();
        for (int i = 0; i < menuItems.size(); i++) {
            ImageMenuItem item = menuItems.get(i);
            String label = item.label;
            String contentDescription = "ImageMenuItem" + i;
            View dummy = createItemView(item.originX, item.originY, item.diameter, contentDescription, label, false);
            previewViews.add(dummy);

            modeLayout.addView(dummy);
            dummy.setId(i);
        }

        contentLayout.addView(modeLayout);
        contentLayout.invalidate();
        switchButton.setSwitchViewIcons((Bitmap) theme.getItemsModeIcon(false), (Bitmap) theme.getItemsModeIcon(true));
        switchButton.setSwitchViewButtonEnabled(true);
        bringOverlayToFront();
    }

    /**
     * Shows the question text, only when the model has one, above a fresh preview made by scaling
     * the detail view's overlay bitmap to the screen width. A tap on the preview is handled in
     * onTouch, which switches to ITEMS.
     */
    public final void showOverlayMode() {
        contentLayout.removeView(questionText);
        contentLayout.removeView(previewImageView);
        contentLayout.removeView(modeLayout);
        if (!StringUtils2.isEmpty(screenModel.getQuestionText())) {
            contentLayout.addView(questionText, 0);
        }
        // Show a scaled down preview of the detail view
        previewBitmap = BitmapUtils2.scaleToWidth(detailView.getOverlayBitmap(), screenSize.width);
        previewImageView.setImageBitmap(previewBitmap);
        contentLayout.addView(previewImageView);
        contentLayout.invalidate();
        switchButton.setSwitchViewIcons((Bitmap) theme.getPreviewModeIcon(false), (Bitmap) theme.getPreviewModeIcon(true));
        switchButton.setSwitchViewButtonEnabled(true);
    }

    /**
     * This method sets the label to the current item. It will use the styles defined for the item.
     */
    public final void updateSelectedLabel() {
        // When nothing is selected, the label keeps its previous text, icon and style.
        if (!showText) {
            menuTextView.setVisibility(GONE);
            return;
        }
        if (selectedIndex != -1) {
            menuTextView.setText(screenModel.getItemText(selectedIndex));
            Bitmap b = screenModel.getItemImage(selectedIndex);
            if (b == null) {
                BitmapDrawable icon = new BitmapDrawable(getResources(), blankBitmap);
                menuTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            } else {
                // An icon larger than the blank bitmap on either side is scaled by the ratio of
                // the heights; with a 48 pixel blank and a 200 by 100 image, the factor is 48 /
                // 100 = 0.48.
                if (b.getWidth() > blankBitmap.getWidth() || b.getHeight() > blankBitmap.getHeight()) {
                    float factor = (float) blankBitmap.getHeight() / b.getHeight();
                    b = BitmapUtils2.scale(b, factor);
                    BitmapDrawable icon = new BitmapDrawable(getResources(), b);
                    menuTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                } else {
                    BitmapDrawable icon = new BitmapDrawable(getResources(), b);
                    menuTextView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
            }
            menuTextView.setCompoundDrawablePadding(Dimens.smallGap);
            // Text style, gravity, margins and padding all come from the selected item's entries
            // in the model.
            Point2 style = screenModel.getItemTextStyle(selectedIndex);
            ViewStyles.applyTextStyleWithGravity(menuTextView, style, screenModel.getItemGravity(selectedIndex), style.color);
            ViewStyles.applyMarginsToViews(screenModel.getItemMargins(selectedIndex), menuTextView);
            ViewStyles.applyPaddingToViews(screenModel.getItemPadding(selectedIndex), menuTextView);
        }
    }

    /**
     * This method creates a transparent view for a menu item at the given position.
     */
    public final View createItemView(int originX, int originY, int diameter, String label, String imageLabel, boolean selected) {

        // The label parameter becomes the content description. The view has no content and a
        // transparent background, so it only serves as a touch target over the menu.
        View itemView = new View(getContext());
        itemView.setContentDescription(label);
        itemView.setX(originX);
        itemView.setY(originY);
        // origin of the item, read when forwarding touches
        itemView.setTag(50331648, new Point(originX, originY));
        // marks the view as an item view
        itemView.setTag(67108864, true);
        itemView.setBackgroundColor(Color.TRANSPARENT);
        // The view is square, with the item diameter as both sides.
        itemView.setLayoutParams(new LinearLayout.LayoutParams(diameter, diameter));
        itemView.setFocusableInTouchMode(false);
        itemView.setFocusable(false);
        itemView.setClickable(false);
        setClickListener(itemView);
        return itemView;
    }

    /**
     * Touches of every action and clicks are both forwarded. The touch listener returns false, so
     * the view still handles the event itself and a click can follow.
     */
    private void setClickListener(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                dispatchTouchToView(ImageMenuScreenView.this, view);
                return false;
            }
        });
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dispatchTouchToView(ImageMenuScreenView.this, view);
            }
        });
    }

    /**
     * Dispatches a touch event at the centre of the item view to the underlying menu view.
     * The coordinates need to be offset.
     */
    public static void dispatchTouchToView(ImageMenuScreenView screenView, View v) {
        // The event is placed at the item's centre, computed from the origin stored in the view's
        // tag rather than from its current position; an origin of (100, 200) and a 60 by 60 view
        // give (130, 230). The event time is 200 milliseconds after the down time.
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis() + 200L;
        Point itemOrigin = (Point) v.getTag(50331648);
        float xPosition = itemOrigin.x;
        float yPosition = itemOrigin.y;
        int diameter = v.getWidth();
        xPosition = xPosition + diameter / 2;
        yPosition = yPosition + v.getHeight() / 2;
        // The detail view receives an ACTION_DOWN and the basic view an ACTION_UP. If the current
        // menu view is null, nothing is sent.
        if (screenView.isDetailMode()) {
            if (screenView.detailView != null) {
                MotionEvent ev = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_DOWN, xPosition, yPosition, 0);
                screenView.detailView.dispatchTouchEvent(ev);
            }
        } else if (screenView.basicView != null) {
            MotionEvent ev = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_UP, xPosition, yPosition, 0);
            screenView.basicView.dispatchTouchEvent(ev);
        }
    }

    /**
     * This method chooses the mode and builds the layout for it.
     *
     * @param recreation true if the title bar has already been created
     * @param defaultSwitch whether the mode may be chosen between BASIC and BASICZOOM
     */
    public final void setupLayout(boolean recreation, boolean defaultSwitch) {
        // The title bar with the switch button is created only on the first call. In portrait it
        // is added only when the model has a title; in landscape it is always a header bar. The
        // switch starts disabled.
        if (!recreation) {
            Bitmap hideMapBitmap = (Bitmap) theme.getPreviewModeIcon(false);
            Bitmap expandMapBitmap = (Bitmap) theme.getPreviewModeIcon(true);
            if (portrait) {
                if (screenModel.isWrapContent()) {
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    setLayoutParams(lp);
                }
                setOrientation(LinearLayout.VERTICAL);
                if (!StringUtils2.isEmpty(screenModel.getTitle())) {
                    switchButton = addBitmapButton(this, hideMapBitmap, expandMapBitmap, this);
                    switchButton.setSwitchViewButtonEnabled(false);
                }
            } else {
                switchButton = createHeaderBar(screenModel);
                //deactivate the switch
                switchButton.setSwitchViewIcons(hideMapBitmap, expandMapBitmap);
                switchButton.setSwitchViewButtonEnabled(false);
                switchButton.setSwitchViewButtonListener(this);
            }
        }
        // Check whether the menu image can be shown or a menu bitmap has to be generated from the item images.
        if (sourceBitmap != null) {
            // Images of up to 16,058,880 pixels are shown directly.
            boolean showRenderedImage = sourceBitmap.getWidth() * sourceBitmap.getHeight() <= 16058880;
            if (showRenderedImage) {
                // In landscape, images wider than the screen are shown in BASICZOOM mode.
                if (portrait) {
                    mode = BASIC;
                } else if (defaultSwitch) {
                    // In landscape with defaultSwitch false, the mode is left as it was. On a 1000
                    // pixel wide screen the threshold is 1250, so a 1300 pixel wide image goes to
                    // BASICZOOM and a 1200 pixel one to BASIC.
                    if (sourceBitmap.getWidth() > (int) (screenSize.width * 1.25f)) {
                        mode = BASICZOOM;
                    } else {
                        mode = BASIC;
                    }
                }
            } else { //If the image is too large we go into INITIAL mode and generate the menu bitmap.
                this.mode = INITIAL;
                sourceBitmap = createMenuBitmap();
            }
        } else {
            // createMenuBitmap also fills menuItems, which is why the basic branch below skips
            // populateMenuItems in INITIAL mode.
            this.mode = INITIAL;
            sourceBitmap = createMenuBitmap();
        }

        // scale is reset here because only the basic branch sets it, and populateMenuItems reads
        // it to size the item bitmaps.
        scale = 1;
        if (isDetailMode()) {
            //prepare content group with its own layout
            contentGroup = (ViewGroup) this;
            // In the detail modes the switch is enabled at once, and the content layout is added
            // directly to this view instead of to a scroll view.
            switchButton.setSwitchViewIcons((Bitmap) theme.getPreviewModeIcon(false), (Bitmap) theme.getPreviewModeIcon(true));
            switchButton.setSwitchViewButtonEnabled(true);
            contentLayout = (LinearLayout) inflater.inflate(R.layout.synevel_image_menu_screen_scrollview, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);
            contentLayout.setLayoutParams(lp);
            screenModel.getQuestionText();
            questionText = (TextView) contentLayout.findViewById(R.id.SynevelScreensQuestionTextView);
            ViewStyles.setOuterPadding(this.questionText);
            onReset();
            //The selection text is only shown in selectable screens
            if (!selectable) {
                LinearLayout selectionLayout = (LinearLayout) contentLayout.findViewById(R.id.ImageMenuScreenSelection);
                contentLayout.removeView(selectionLayout);
            } else {
                menuTextView = (TextView) contentLayout.findViewById(R.id.ImageMenuScreenTextView);
            }
            Bitmap originalCopy = null;
            boolean copied = false;
            // The copy of the menu bitmap goes to the detail view and is registered for recycling.
            // On OutOfMemoryError the host shows a memory error, the detail view stays null and
            // the layout is left without menu content.
            try {
                //copy menu bitmap and add it to the list of holders
                originalCopy = sourceBitmap.copy(BitmapUtils.getConfig(sourceBitmap), false);
                bitmapHolders.add(new BitmapHolder(originalCopy));
                copied = true;
            } catch (OutOfMemoryError ex) {
                ClientProxy.showMemoryError("Image data too large", ClientProxy.getInstance().host);
            }
            if (copied) {
                populateMenuItems();
                detailView = new PannableImageView(getContext(), originalCopy, menuItems, this, this);
            } else {
                detailView = null;
                switchButton.setSwitchViewButtonEnabled(false);
                return;
            }
            detailView.setContentDescription("ImageMenuDetailView");

            if (selectable) {
                updateSelectedLabel();
            }
            // The first thing shown is the detail view's overlay scaled to the screen width, and a
            // tap on it goes to onTouch.
            previewBitmap = BitmapUtils2.scaleToWidth(detailView.getOverlayBitmap(), screenSize.width);
            bitmapHolders.add(new BitmapHolder(previewBitmap));
            previewImageView = new ImageView(getContext());
            previewImageView.setContentDescription("previewImageView");
            previewImageView.setOnTouchListener(this);
            previewImageView.setImageBitmap(previewBitmap);
            contentLayout.addView(previewImageView);
            addView(contentLayout);
        } else {
            //prepare content group with ScrollView
            Token scr = screenModel;
            scrollView = (ScrollView) Logger.inflate(R.layout.synevel_screen_content_scrollview_no_padding, null);
            ViewStyles.applyScrollbarStyleFromSettings(scrollView, scr);
            addView(scrollView);
            contentGroup = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.synevel_image_menu_screen_scrollview, null);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
            if (portrait) {
                layout.setPadding(0, 0, 0, 0);
            }
            contentGroup.addView(layout);

            screenModel.getQuestionText();
            questionText = (TextView) layout.findViewById(R.id.SynevelScreensQuestionTextView);
            ViewStyles.setOuterPadding(this.questionText);
            onReset();
            if (!selectable) {
                LinearLayout selectionLayout = (LinearLayout) layout.findViewById(R.id.ImageMenuScreenSelection);
                layout.removeView(selectionLayout);
            } else {
                menuTextView = (TextView) layout.findViewById(R.id.ImageMenuScreenTextView);
            }
            Bitmap originalCopy = null;
            boolean copied = false;
            try {
                originalCopy = sourceBitmap.copy(BitmapUtils.getConfig(sourceBitmap), false);
                bitmapHolders.add(new BitmapHolder(originalCopy));
                //If the bitmap is bigger than the maximum width we need we scale it
                if (originalCopy.getWidth() > screenSize.width) {
                    // A 2000 pixel wide image on a 1000 pixel screen is scaled to 1000 wide and
                    // scale becomes 0.5; populateMenuItems then applies that factor to every item
                    // bitmap.
                    Bitmap smallCopy = BitmapUtils2.scaleToWidth(originalCopy, screenSize.width);
                    bitmapHolders.add(new BitmapHolder(smallCopy));
                    originalCopy.recycle();
                    //determine the scale we used to resize the original copy
                    //scaled = original*scale, then: scaled/original = scale
                    scale = (double) smallCopy.getWidth() / sourceBitmap.getWidth();
                    originalCopy = smallCopy;
                }
                copied = true;
            } catch (OutOfMemoryError ex) {
                ClientProxy.showMemoryError("Image data too large", ClientProxy.getInstance().host);
            }
            if (copied) {
                //in INITIAL mode the items have already been created
                if (!isInitialMode()) {
                    populateMenuItems();
                }
                Bitmap toDisplay = originalCopy;
                basicView = new ImageMenuView(getContext(), toDisplay, menuItems, this);
            } else {
                basicView = null;
                return;
            }
            basicView.setContentDescription("ImageMenuBasicView");
            if (selectable) {
                updateSelectedLabel();
            }
            //create modeLayout which refers to the layout where the image menu will be displayed
            modeLayout = new RelativeLayout(getContext());
            modeLayout.setContentDescription("BasicMode");
            modeLayout.setGravity(Gravity.CENTER);
            modeLayout.addView(basicView);
            contentGroup.addView(modeLayout);
        }
        if (recreation && switchButton != null) {
            //The switch is only enabled in the detail modes
            boolean switchBis = this.isDetailMode();
            switchButton.setSwitchViewButtonEnabled(switchBis);
        }
        // New transparent item views are built from the items' xPos and yPos. The old views are
        // found by their marker tag and removed first, so repeated calls do not stack views in
        // modeLayout. In the detail modes modeLayout is not rebuilt here, so the views go into the
        // existing one.
        dummyViews = getDummyList();
        //remove previous item views from the layout if there are any
        int count = modeLayout.getChildCount();
        // Removal happens in a second loop because removing children while indexing them would
        // shift the indices.
        ArrayList<View> toRemove = new ArrayList<View>();
        for (int i = 0; i < count; i++) {
            View child = modeLayout.getChildAt(i);
            Object flag = child.getTag(67108864);
            if (flag instanceof Boolean) {
                if ((Boolean) flag) {
                    toRemove.add(modeLayout.getChildAt(i));
                }
            }
        }
        for (View v : toRemove) {
            modeLayout.removeView(v);
        }
        //add new items
        for (int i = 0; i < dummyViews.size(); i++) {
            View item = dummyViews.get(i);
            modeLayout.addView(item);
        }
        bringOverlayToFront();
    }

    /**
     * sourceChanged is called for its side effects, reloading the image and hash. Its result is
     * ignored because resetViews rebuilds the layout in every case.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!released) {
            sourceChanged();
            resetViews();
        }
    }

    /**
     * Only touches on the preview image are handled. The method returns false in every case, so
     * the touch is not consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        ClientProxy.getInstance().host.onUserInteraction();
        if (v.equals(previewImageView)) {
            //Converts from view coordinates to image coordinates.
            Point touchPoint = new Point((int) motionEvent.getX(), (int) motionEvent.getY());
            // The preview is fitted inside the view, and the smaller of the two view-to-image
            // ratios decides which side fills it. A 1000 by 600 view and an 800 by 400 image give
            // ratios 1.5 and 1.25, so the width fills and the shown height is 400 * 1000 / 800 =
            // 500.
            int screenheight = previewImageView.getMeasuredHeight();
            int screenwidth = previewImageView.getMeasuredWidth();
            //Size of the image as it is displayed inside the view
            int width = previewImageView.getDrawable().getIntrinsicWidth();
            int height = previewImageView.getDrawable().getIntrinsicHeight();
            if ((float) screenheight / height <= (float) screenwidth / width) {
                screenwidth = width * screenheight / height;
            } else {
                screenheight = height * screenwidth / width;
            }
            // The horizontal centring margin is removed using the screen width, then both axes are
            // scaled to the overlay size. With a 2000 by 1000 overlay and a 1000 by 500 shown
            // image, a touch at (500, 250) becomes the scroll position (1000, 500).
            touchPoint.x = touchPoint.x - (screenSize.width - screenwidth) / 2;
            float factorUndoWidth = (float) detailView.getOverlayBitmap().getWidth() / screenwidth;
            float factorUndoHeight = (float) detailView.getOverlayBitmap().getHeight() / screenheight;
            touchPoint.x = (int) (factorUndoWidth * touchPoint.x);
            touchPoint.y = (int) (factorUndoHeight * touchPoint.y);
            //Scroll the detail view to the touched position
            detailView.scrollX = touchPoint.x;
            detailView.scrollY = touchPoint.y;
            detailView.scrolling = true;
            showItemsMode();
            this.mode = ITEMS;
        }
        return false;
    }

    /**
     * The view is marked released at once, but the teardown is posted to the view's message queue.
     * When it runs, it removes the views, recycles the menu views' bitmaps, recycles every
     * registered holder and empties the list.
     */
    @Override
    public void onDispose() {
        released = true;
        post(new Runnable() {
            @Override
            public void run() {
                ImageMenuScreenView.this.removeAllViewsInLayout();
                if (detailView != null) {
                    if (detailView.baseBitmap != null) {
                        detailView.baseBitmap.recycle();
                        detailView.baseBitmap = null;
                    }
                    if (detailView.overlayBitmap != null) {
                        detailView.overlayBitmap.recycle();
                        detailView.overlayBitmap = null;
                    }
                }
                if (basicView != null) {
                    basicView.recycleBitmaps();
                }
                for (BitmapHolder holder : bitmapHolders) {
                    if (holder != null) {
                        holder.recycle();
                    }
                }
                bitmapHolders.clear();
                basicView = null;
                contentGroup.removeAllViews();
                contentGroup = null;
            }
        });
    }

    /**
     * Returns true when either side exceeds the placeholder; a 100 by 20 bitmap counts as larger
     * than a 64 by 64 placeholder.
     */
    public final boolean isLargerThanPlaceholder(Bitmap b) {
        return (b.getWidth() > this.emptyBitmap.getWidth() || b.getHeight() > this.emptyBitmap.getHeight());
    }

    /**
     * Appends one item per model entry in model order, so callers clear menuItems first. Each
     * item's diameter is its source bitmap width after any scaling.
     */
    public final void populateMenuItems() {
        selectedIndex = -1;

        int count = screenModel.getItemCount();
        for (int i = 0; i < count; i++) {
            Bitmap bitmapSource;
            Bitmap bitmapOverlay;

            if (screenModel.getItemImage(i) == null) {
                bitmapSource = emptyBitmap;
                bitmapOverlay = blankBitmap;
            } else if (scale != 1) {
                try {
                    bitmapSource = screenModel.getItemImage(i);
                    bitmapOverlay = ImageMenuUtils.createOverlay(screenModel.getItemImage(i), true, screenModel.getOverlayColor(),
                            screenModel.getOverlayWidth(), screenModel.getOverlayStyle());
                    int width = (int) (bitmapSource.getWidth() * scale);
                    int height = (int) (bitmapSource.getHeight() * scale);

                    bitmapSource = Bitmap.createScaledBitmap(bitmapSource, width, height, true);

                    width = (int) (bitmapOverlay.getWidth() * scale);
                    height = (int) (bitmapOverlay.getHeight() * scale);

                    bitmapOverlay = Bitmap.createScaledBitmap(bitmapOverlay, width, height, true);
                } catch (Exception e) {
                    bitmapSource = emptyBitmap;
                    bitmapOverlay = blankBitmap;
                }
            } else {
                try {
                    bitmapSource = screenModel.getItemImage(i);
                    bitmapOverlay = ImageMenuUtils.createOverlay(screenModel.getItemImage(i), true, screenModel.getOverlayColor(),
                            screenModel.getOverlayWidth(), screenModel.getOverlayStyle());
                } catch (Exception e) {
                    bitmapSource = emptyBitmap;
                    bitmapOverlay = blankBitmap;
                }
            }

            // Bitmaps larger than the placeholder are registered for recycling in onDestroy.
            if (isLargerThanPlaceholder(bitmapSource)) {
                bitmapHolders.add(new BitmapHolder(bitmapSource));
                bitmapHolders.add(new BitmapHolder(bitmapOverlay));
            }

            int xPos = screenModel.getItemX(i);
            int yPos = screenModel.getItemY(i);
            int diameter = bitmapSource.getWidth();

            // As in createMenuBitmap, selectedIndex follows the last selected model entry in every
            // screen, while the item's flag is set only in selectable screens.
            boolean selected = false;
            if (screenModel.isItemSelected(i)) {
                selectedIndex = i;
            }
            selected = selectable ? screenModel.isItemSelected(i) : false;

            menuItems.add(new ImageMenuItem(bitmapSource, bitmapOverlay, xPos, yPos, diameter, i, selected, screenModel.getItemLabel(i)));
        }
    }

    /**
     * Builds one transparent view per item at the item's current xPos and yPos, with the item
     * index as its id, for setupLayout to add to modeLayout.
     */
    private List<View> getDummyList() {
        List<View> list = new ArrayList<View>();
        for (int i = 0; i < menuItems.size(); i++) {
            ImageMenuItem imageMenuItem = menuItems.get(i);

            String contentDescription = "ImageMenuItem" + i;
            View view = createItemView(imageMenuItem.xPos, imageMenuItem.yPos, imageMenuItem.diameter, contentDescription, imageMenuItem.label,
                    false);
            view.setId(i);
            list.add(view);
        }
        return list;
    }

    /**
     * The screen has no text input, so it returns false.
     */
    @Override
    public boolean hasFocusedInput() {
        return false;
    }

    @Override
    public void onAttached() {

    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    /**
     * The argument is ignored and the call returns true.
     */
    @Override
    public boolean setSelectable(boolean selectable) {
        return true;
    }

    @Override
    public void onOpen() {

    }

    @Override
    public void onClose() {

    }

    /**
     * Positions are set from the origin kept in each view's tag plus the shift, so shifts do not
     * add up across calls; an origin of (100, 50) with a shift of (-30, -10) gives (70, 40).
     */
    public void shiftPreviewViews(float xShift, float yShift) {
        for (int i = 0; i < previewViews.size(); i++) {
            View view = previewViews.get(i);
            Point v = (Point) view.getTag(50331648);
            int x = v.x;
            int y = v.y;
            view.setX(x + xShift);
            view.setY(y + yShift);
            view.setId(i);
        }
    }

    /**
     * Plays a click for every item, but only screens that are not selectable send a timed change
     * event here; selectable screens send theirs from onItemTap.
     */
    public void onItemClick(ImageMenuItem item) {
        playSoundEffect(SoundEffectConstants.CLICK);
        if (!selectable) {
            selectedIndex = item.index;
            ChangeEvent e = new ChangeEvent(screenModel.getItemKey(selectedIndex), screenModel.getItemValue(selectedIndex), screenModel.getItemText(selectedIndex));
            listener.sendTimed(e, screenModel.getChangeTarget());
        }
    }

    /**
     * Tap handler for items. In selectable screens an event is posted for the tapped item,
     * otherwise a change event is posted.
     */
    public void onItemTap(ImageMenuItem item) {
        // Both branches build the change event from the tapped item's key, value and text.
        // Selectable screens also report user interaction and enqueue the event wrapped in the
        // item's event type.
        playSoundEffect(SoundEffectConstants.CLICK);
        if (selectable) {
            ClientProxy.getInstance().host.onUserInteraction();
            selectedIndex = item.index;
            ChangeEvent e = new ChangeEvent(screenModel.getItemKey(selectedIndex), screenModel.getItemValue(selectedIndex), screenModel.getItemText(selectedIndex));
            listener.enqueue(createEvent(screenModel.getItemEventType(selectedIndex), e));
        } else {
            selectedIndex = item.index;
            ChangeEvent e = new ChangeEvent(screenModel.getItemKey(selectedIndex), screenModel.getItemValue(selectedIndex), screenModel.getItemText(selectedIndex));
            listener.sendTimed(e, screenModel.getChangeTarget());
        }
    }

    //Moves the menu view to the end of the mode layout so it is drawn above the item views.
    public final void bringOverlayToFront() {
        // Only a menu view that is a direct child of modeLayout is moved, and basicView is checked
        // first.
        if (basicView != null && basicView.getParent() == modeLayout) {
            modeLayout.removeView(basicView);
            modeLayout.addView(basicView);
        } else if (detailView != null && detailView.getParent() == modeLayout) {
            modeLayout.removeView(detailView);
            modeLayout.addView(detailView);
        }
    }

    /**
     * No event data is provided here; taps send their events directly through the listener.
     */
    @Override
    public Object getEventData() {
        return null;
    }

    @Override
    public void onDetached() {

    }
}
