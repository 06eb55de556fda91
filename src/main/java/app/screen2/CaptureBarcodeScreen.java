/*
 * Shows a barcode question as a title, a preview image and a value field, and fills the value from
 * a shared camera scanner or, when the model allows manual input, from typed text. The constructor
 * builds the layout, then either asks for the camera permission at once (enabled and auto-start)
 * or calls onFinish to fill in the views. The permission callbacks start the scanner, and its
 * onResult or onError turns a value into a ChangeEvent for the screen listener. onFinish re-reads
 * the model each time and rebuilds the value view. onDispose resets the scanner, posts a dialog
 * dismissal and finishes the activity with request code 55555.
 */
package app.screen2;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.honeywell.barcode.HSMDecodeComponent;
import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.footer.FooterBar;

import java.util.Objects;

import barcode.scanner.BarcodeScanner;
import barcode.scanner.ScanCallback;
import app.client.ClientProxy;
import app.client.DrawableLoader;
import app.data.ChangeEvent;
import formdata.MapDataSource;
import app.dispatch.StartupDelegate;
import app.error.AppException;
import app.focus.events.ScreenValueChangeData;
import app.imaging.BitmapUtils;
import app.bitmap.BitmapUtils2;
import listeners.FinishListener;
import listeners.RunListener;
import listeners.TriggerListener;
import app.permission.PermissionCallback;
import app.permission.PermissionRequester;
import app.questions.QuestionView;
import app.screen.AbstractScreen;
import app.screen.DismissDialogTask;
import app.screen.ScreenManager;
import app.style.Point2;
import app.titlebar.ComplexToolbar;
import app.ui.util.KeyboardUtils;
import app.ui.util.ScreenSize;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;
import app.ui2.StyleDrawables;
import app.ui3.Refreshable;
import app.util3.BitmapPool;
import app.util3.StringUtils2;
import lorvemex.Resource;
import ui.preview.PreviewView;
import ui.preview.ActionButtonListener;

public class CaptureBarcodeScreen extends QuestionView implements FinishListener, TriggerListener, RunListener, ActionButtonListener, ScanCallback, PermissionCallback {
    /**
     * The data source handed to the superclass, cast to Resource; view state is read from it.
     */
    public final Resource model;
    public TextView valueView;
    public ImageView barcodeImageView;
    public LinearLayout imageLayout;
    public LinearLayout container;
    public final String tag = CaptureBarcodeScreen.class.getSimpleName();
    public Drawable placeholderDrawable;
    public ViewGroup contentView;
    /**
     * Image bytes for the current value, either taken from the model or PNG-encoded from a scan;
     * sent with the ChangeEvents from onResult and getEventData.
     */
    public byte[] imageData = null;
    /**
     * Holds the simple action button in portrait or the footer bar in landscape; in portrait
     * onFinish casts it to ComplexToolbar to detach and re-attach it.
     */
    public PreviewView actionBar;
    /**
     * The process-wide BarcodeScanner.instance, shared by every screen of this type.
     */
    public BarcodeScanner scanner;
    public TextView titleView;
    /**
     * Status key passed to showStatus together with the enabled flag.
     */
    public String statusText;

    public CaptureBarcodeScreen(View view, MapDataSource dataSource, boolean portraitMode, AbstractScreen listener, Refreshable navigator, StartupDelegate dispatcher) {
        super(view, dataSource, portraitMode, listener, navigator, dispatcher);
        this.model = (Resource) dataSource;
        // The singleton is built once with the first screen's model, and later screens reuse it
        // with that model.
        if (BarcodeScanner.instance == null) {
            BarcodeScanner.instance = new BarcodeScanner(this.model);
        }

        this.scanner = BarcodeScanner.instance;
        Objects.requireNonNull(ClientProxy.getInstance().helper);
        this.statusText = "scan-barcode";
        // Normal and pressed icons for the scan action button.
        Bitmap actionImage = (Bitmap) this.theme.getActionIcon(false);
        Bitmap pressedActionImage = (Bitmap) this.theme.getActionIcon(true);
        // Portrait adds views straight into this view. Landscape puts the content into a scroll
        // view under a header and uses the footer bar as the action button, registering this
        // screen as its listener so presses come back here.
        if (this.portrait) {
            this.contentView = this;
            this.addAttachmentBar(this.model, this);
            this.actionBar = this.addSimpleButton(actionImage, pressedActionImage, this);
        } else {
            this.createHeaderBar(this.model);
            ScrollView scrollView = StyleDrawables.createSimpleScrollView(this.model);
            this.addView(scrollView);
            this.contentView = (ViewGroup) scrollView.findViewById(R.id.SynevelScreenContent);
            FooterBar footerBar = this.getFooterBar();
            this.actionBar = footerBar;
            footerBar.showImages(actionImage, pressedActionImage);
            this.actionBar.setActionButtonListener(this);
        }

        this.actionBar.showStatus(this.model.isEnabled(), this.statusText);
        this.addQuestionText(this.model.getQuestionText(), this.contentView);
        this.titleView = StyleDrawables.createTextView();
        ViewStyles.setOuterPadding(this.titleView);
        this.valueView = this.createValueView();
        this.barcodeImageView = new ImageView(this.getContext());
        // Picks the placeholder artwork: 23 selects the data matrix drawable, 24 the QR drawable,
        // and any other type the 1D drawable.
        byte barcodeType = this.model.getBarcodeType();
        int drawableId;
        switch (barcodeType) {
            case 23:
                drawableId = R.drawable.barcodedatamatrix;
                break;
            case 24:
                drawableId = R.drawable.barcodeqrcode;
                break;
            default:
                drawableId = R.drawable.barcode1d;
        }

        this.placeholderDrawable = DrawableLoader.getDrawable(this.getContext(), drawableId);
        int intrinsicWidth = this.placeholderDrawable.getIntrinsicWidth();
        int intrinsicHeight = this.placeholderDrawable.getIntrinsicHeight();
        // Caps the placeholder width at 125 dp and keeps the aspect ratio. For example, a 500x250
        // drawable with a 250 px cap is scaled to 250x125, while a drawable no wider than the cap
        // is used unscaled.
        int maxWidth = (int) ScreenUtils.dpToPx(125.0F);
        Bitmap resourceBitmap = BitmapFactory.decodeResource(this.getResources(), drawableId);
        Bitmap scaledBitmap;
        if (maxWidth < intrinsicWidth) {
            scaledBitmap = Bitmap.createScaledBitmap(resourceBitmap, maxWidth, (int) ((float) intrinsicHeight * (float) maxWidth / (float) intrinsicWidth), true);
            this.placeholderDrawable = new BitmapDrawable(this.getResources(), scaledBitmap);
        } else {
            this.placeholderDrawable = new BitmapDrawable(this.getResources(), resourceBitmap);
        }

        // Stored image bytes win over the placeholder, which is shown only when there are no bytes
        // and the value is blank. If the decode does not report size 0, the image view is left
        // empty.
        this.imageData = this.model.getImageData();
        if (!StringUtils2.isEmpty(this.imageData)) {
            BitmapPool decoded = BitmapUtils.decode(this.imageData, 0);
            if (decoded.size == 0) {
                Bitmap decodedBitmap = (Bitmap) decoded.items;
                this.barcodeImageView.setImageBitmap(decodedBitmap);
            }
        } else if (StringUtils2.isBlank((String) this.model.getValue())) {
            this.barcodeImageView.setImageDrawable(this.placeholderDrawable);
        }

        // A wrap-content image, centred vertically, inside a centred row placed 5 dp below the
        // title.
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(-2, -2);
        imageParams.gravity = 16;
        this.barcodeImageView.setLayoutParams(imageParams);
        this.imageLayout = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(-2, -2);
        imageLayoutParams.topMargin = (int) ScreenUtils.dpToPx(5.0F);
        this.imageLayout.setLayoutParams(imageLayoutParams);
        this.imageLayout.setGravity(17);
        this.imageLayout.addView(this.barcodeImageView);
        this.imageLayout.setContentDescription("_barcodeImageLayout");
        // A vertical, full-width, centred container that holds the title, the image row, a
        // zero-size focusable view and the value view, in that order.
        this.container = new LinearLayout(this.getContext());
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-1, -2);
        containerParams.gravity = 17;
        this.container.setLayoutParams(containerParams);
        this.container.setOrientation(1);
        this.container.setGravity(17);
        this.contentView.addView(this.container);
        this.container.addView(this.titleView);
        this.container.addView(this.imageLayout);
        View focusHolder = new View(this.getContext());
        focusHolder.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        focusHolder.setFocusable(true);
        this.container.addView(focusHolder);
        this.container.addView(this.valueView);
        // Model margins and padding are applied only when the screen is enabled.
        if (this.model.isEnabled()) {
            ViewStyles.applyMarginsToViews(this.model.getMargins(), this.container);
            ViewStyles.applyPaddingToViews(this.model.getPadding(), this.container);
        }

        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-1, -2);
        ViewStyles.setLayoutMargins(valueParams);
        this.valueView.setLayoutParams(valueParams);
        // With auto-start, the camera permission is requested at once, and a grant starts the
        // scanner through allPermissionsGranted. Otherwise onFinish fills in the views now.
        if (this.model.isEnabled() && this.model.isAutoStart()) {
            String[] permissions = new String[]{"android.permission.CAMERA"};
            PermissionRequester.requestPermissions(permissions, ClientProxy.getInstance().host, null, this);
        } else {
            this.onFinish();
        }

        this.setContentDescription("CaptureBarcodeScreenView");
    }

    /**
     * Re-applies the model to the views; it runs from the constructor and also serves as the
     * FinishListener callback. The value view is recreated because createValueView picks an
     * EditText or a TextView from isManualInput.
     */
    @Override
    public void onFinish() {
        this.titleView.setVisibility(this.model.isVisible() ? 0 : 8);
        this.imageLayout.setVisibility(this.model.isVisible() ? 0 : 8);
        // Removing and re-appending keeps the value view as the container's last child, after the
        // focusable spacer.
        this.container.removeView(this.valueView);
        this.valueView = this.createValueView();
        this.container.addView(this.valueView);

        this.valueView.setVisibility(this.model.isVisible() ? 0 : 8);
        // In portrait the action bar is detached here and re-attached at the end only when
        // enabled, so it stays last in the content view and is absent for disabled models.
        if (this.portrait) {
            this.contentView.removeView((ComplexToolbar) this.actionBar);
        }

        this.actionBar.showStatus(this.model.isEnabled(), this.statusText);
        if (this.model.isVisible()) {
            this.titleView.setText(this.model.getTitle());
            Point2 titleStyle = this.model.getTitleStyle();
            ViewStyles.applyTextStyleWithGravity(this.titleView, titleStyle, (byte) 2, titleStyle.color);
            this.valueView.setText((String) this.model.getValue());
            // With manual input the value view is an EditText from createValueView, so it gets
            // edit-text and field-background styling; otherwise it gets plain text styling.
            if (this.model.isManualInput()) {
                ViewStyles.applyEditTextStyle((EditText) this.valueView, this.model.getValueStyle(), this.model.getInputStyle());
                this.valueView.setBackground(StyleDrawables.createTextFieldBackground(this.model.getBackgroundStyle(), false, -1, this.model.isManualInput()));
            } else {
                Point2 valueStyle = this.model.getValueStyle();
                ViewStyles.applyTextStyleWithGravity(this.valueView, valueStyle, (byte) 2, valueStyle.color);
            }

            // Decodable bytes replace the image, undecodable bytes clear it, and no bytes show the
            // placeholder. Unlike the constructor, this shows the placeholder even when a value is
            // present.
            if (!StringUtils2.isEmpty(this.model.getImageData())) {
                this.imageData = this.model.getImageData();
                BitmapPool decoded = BitmapUtils.decode(this.imageData, 0);
                if (decoded.size == 0) {
                    Bitmap decodedBitmap = (Bitmap) decoded.items;
                    this.barcodeImageView.setImageBitmap(decodedBitmap);
                } else {
                    this.barcodeImageView.setImageDrawable(null);
                }
            } else {
                this.barcodeImageView.setImageDrawable(this.placeholderDrawable);
            }
        }

        if (this.model.isEnabled() && this.portrait) {
            this.contentView.addView((ComplexToolbar) this.actionBar);
        }
    }

    /**
     * Builds the value view and also stores it in valueView. In manual mode it is a single-line
     * EditText. Its Done action clears the focus and hides the keyboard, and losing focus enqueues
     * a ScreenValueChangeData with the typed text, so pressing Done both ends editing and submits
     * the value.
     */
    public final TextView createValueView() {
        if (this.model.isManualInput()) {
            this.getContext();
            this.valueView = StyleDrawables.createEditText(this.fontStyle, true);
            this.valueView.setClickable(true);
            this.valueView.setFocusable(true);
            // Text input with suggestions turned off (TYPE_CLASS_TEXT plus
            // TYPE_TEXT_FLAG_NO_SUGGESTIONS).
            this.valueView.setInputType(524289);
            this.valueView.setSingleLine();
            ViewStyles.setImeAction((EditText) this.valueView, 6);
            this.valueView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == 6) {
                        CaptureBarcodeScreen.this.valueView.clearFocus();
                        KeyboardUtils.hideKeyboard(view);
                        return true;
                    } else {
                        // Any other IME action goes to KeyboardUtils to move the focus onward.
                        return KeyboardUtils.moveFocusOnEnter(view, actionId);
                    }
                }
            });
            this.valueView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {
                        ChangeEvent changeEvent = new ChangeEvent(CaptureBarcodeScreen.this.model.getKey(), CaptureBarcodeScreen.this.model.getAnswerKey(), CaptureBarcodeScreen.this.valueView.getText().toString());
                        CaptureBarcodeScreen screen = CaptureBarcodeScreen.this;
                        AbstractScreen screenListener = screen.listener;
                        byte eventType = screen.model.getEventType();
                        screenListener.enqueue(new ScreenValueChangeData(screen.question.getScreenKey(), eventType, changeEvent));
                    }
                }
            });
        } else {
            this.valueView = StyleDrawables.createTextView();
            ViewStyles.setOuterPadding(this.valueView);
        }

        return this.valueView;
    }

    @Override
    public boolean hasFocusedInput() {
        return false;
    }

    /**
     * Scanner callback; a null value sends nothing. The bitmap is stored as PNG bytes, and a
     * missing bitmap or a failed encode leaves imageData null while the value is still sent. Timed
     * models use sendTimed with the screen key; all others enqueue an event of the model's event
     * type.
     */
    @Override
    public void onResult(String value, Bitmap bitmap) {
        if (value != null) {
            try {
                this.imageData = bitmap != null ? BitmapUtils2.encodePng(bitmap) : null;
            } catch (Exception e) {
                this.imageData = null;
            }

            ChangeEvent changeEvent = new ChangeEvent(this.model.getKey(), this.model.getAnswerKey(), value, this.imageData);
            if (this.model.isTimed()) {
                this.listener.sendTimed(changeEvent, this.model.getScreenKey());
            } else {
                this.listener.enqueue(this.createEvent(this.model.getEventType(), changeEvent));
            }
        }

    }

    @Override
    public void onAttached() {
    }

    @Override
    public void onOpen() {
    }

    /**
     * Once the camera permission is granted, starts the shared scanner with this screen as the
     * callback, plus the title, subtitle and barcode type. Failures are only printed.
     */
    @Override
    public void allPermissionsGranted() {
        try {
            this.scanner.start(this, true, this.model.getTitle(), this.model.getSubtitle(), this.question.getBarcodeType());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the manual text as a ChangeEvent only while the field holds focus; otherwise null,
     * because leaving the field already enqueued its value.
     */
    @Override
    public Object getEventData() {
        if (this.model.isManualInput() && this.valueView.isFocused()) {
            String value = this.valueView.getText().toString();
            return new ChangeEvent(this.model.getKey(), this.model.getAnswerKey(), value, this.imageData);
        } else {
            return null;
        }
    }

    /**
     * Each action-button press requests the camera permission again, so every scan goes through
     * the permission callbacks.
     */
    @Override
    public void onAction2() {
        String[] permissions = new String[]{"android.permission.CAMERA"};
        PermissionRequester.requestPermissions(permissions, ClientProxy.getInstance().host, null, this);
    }

    /**
     * The error path sends the value without a bitmap, which also sets imageData to null.
     */
    @Override
    public void onError(String value) {
        this.onResult(value, null);
    }

    @Override
    public void onClose() {
    }

    /**
     * After a configuration change, rebuilds the scanner's decode view if one exists.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        HSMDecodeComponent decodeView = this.scanner.decodeView;
        if (decodeView != null) {
            decodeView.rebuildViews();
        }

    }

    @Override
    public void permissionsDenied(String[] permissions) {
        // A denial is reported to the event sink as AppException 289, and the scanner is not
        // started.
        this.eventSink.reportException(new AppException((short) 289, "Cannot execute barcode scanning since the user did not grant the required runtime permission.", null, (byte) 2));
    }

    @Override
    public boolean setSelectable(boolean selectable) {
        return true;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void applyLayout(ScreenSize screenSize) {
    }

    /**
     * Resets the shared scanner, posts a dialog dismissal on the app handler (errors are logged,
     * not thrown), then finishes any activity the host started for result with request code 55555.
     */
    @Override
    public void onDispose() {
        this.scanner.reset();

        try {
            ScreenManager screenManager = (ScreenManager) ClientProxy.getInstance().getScreenManager();
            screenManager.appContext.handler.post(new DismissDialogTask(screenManager));
        } catch (Exception e) {
            Log.e(this.tag, Log.getStackTraceString(e));
        }

        ClientProxy.getInstance().host.finishActivity(55555);
    }

    @Override
    public void onDetached() {
    }
}
