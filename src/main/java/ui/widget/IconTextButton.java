/*
 * Builds a vertical control with a square compound button above a label of up to two lines, and
 * reports activation to a ChoiceListener. The constructor creates the views and sizes the square
 * from iconType; applyStyle then gives the square its background for each state, built from a
 * bitmap or from colours, and sets the label text and the enabled state. A touch-up while the
 * control is enabled and not focused runs performClick. onClick forwards to changeListener and
 * hides the keyboard. onMeasure caps the width at Dimens.dialogWidth.
 */
package ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.client.ClientProxy;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import app.ui3.ChoiceListener;

import icons.DensityUtils;

import app.ui2.Dimens;

import app.util3.StringUtils2;

import app.style.Point2;
import app.style.ValueProvider;

import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;

public class IconTextButton extends LinearLayout implements View.OnTouchListener, View.OnClickListener {

    /**
     * Receives this control and null on every click while enabled.
     */
    public ChoiceListener changeListener;
    /**
     * Decides whether clicks notify the listener and whether onTouch consumes touch-up events; the
     * constructor sets it, and applyStyle sets it again.
     */
    public boolean enabled;
    /**
     * Supplies the normal, pressed and focused backgrounds, but only when applyStyle gets iconType
     * 0.
     */
    public ValueProvider icon;
    public ZenlaroCompoundButton button;
    public TextView label;

    public IconTextButton(Context ctx, boolean isDialog, byte iconType, ValueProvider icon, boolean enabled) {
        super(ctx);

        this.enabled = enabled;
        setOrientation(LinearLayout.VERTICAL);

        this.icon = icon;
        // In a dialog the control takes the fixed dialog width; elsewhere it wraps its content. In
        // both cases it is centred horizontally in its parent.
        int width = isDialog ? Dimens.dialogWidth : LayoutParams.WRAP_CONTENT;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(lp);

        LinearLayout vertical1 = new LinearLayout(getContext());
        vertical1.setGravity(Gravity.CENTER);
        button = new ZenlaroCompoundButton(getContext());
        // The container, the button and the label all send clicks to this one listener, and the
        // container and the button also send touches, so a tap on any of them reaches the same
        // onClick.
        setClickable(true);
        setOnClickListener(this);
        setOnTouchListener(this);
        button.setClickable(true);
        button.setFocusableInTouchMode(true);
        setFocusableInTouchMode(true);
        final short dimension;
        // An iconType of 0 uses the larger outer size for the button. This matches the border
        // calculation in applyStyle, where the image is inset inside the frame.
        if (iconType != 0) {
            dimension = DensityUtils.SCALE_35.scale(getContext().getResources().getDisplayMetrics().density);
        }
        else {
            dimension = DensityUtils.SCALE_48.scale(getContext().getResources().getDisplayMetrics().density);
        }
        button.setWidth(dimension);
        button.setHeight(dimension);
        button.setOnClickListener(this);
        button.setOnTouchListener(this);
        vertical1.addView(button);

        addView(vertical1);

        label = new TextView(getContext());
        // The label fills the width (-1) and wraps its height (-2), with long text cut off with an
        // ellipsis after two lines.
        LinearLayout.LayoutParams iconTextParams = new LinearLayout.LayoutParams(-1, -2);
        iconTextParams.leftMargin = Dimens.sectionGap;
        iconTextParams.rightMargin = Dimens.sectionGapLarge;
        label.setLayoutParams(iconTextParams);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        label.setOnClickListener(this);

        addView(label);
    }

    /**
     * Resources come from the ClientProxy host context, not from this view's context. When
     * iconType is not 0, stateColors must hold at least three entries: index 0 is normal, 1 is
     * focused and 2 is pressed. The normal fill colour is set only when defaultBitmap is non-null.
     */
    public void applyStyle(Bitmap defaultBitmap, byte iconType, int[] stateColors, String value, Point2 textStyle, boolean enabled, String description, boolean isControl) {
        ValueProvider icon = this.icon;
        Context ctx = ClientProxy.getInstance().host;
        StateListDrawable btnDrawable = new StateListDrawable();

        BitmapDrawable image = defaultBitmap == null ? null : new BitmapDrawable(ctx.getResources(), defaultBitmap);
        if (image != null) {
            // A disabled image is drawn at half opacity, 128 out of 255.
            image.setAlpha(enabled ? 255 : 128);
        }
        final Drawable dropShadow, pressedShadow, focusedShadow;
        final int borderSize;
        if (iconType == 0) {
            final int outerSize = DensityUtils.SCALE_48.scale(ctx.getResources().getDisplayMetrics().density);
            final int innerSize = DensityUtils.SCALE_35.scale(ctx.getResources().getDisplayMetrics().density);
            // The image is inset by half the gap between the two scaled sizes; for example, sizes
            // of 96 and 70 give a border of 13 on each side.
            borderSize = (outerSize - innerSize) / 2;
            dropShadow = new BitmapDrawable(ctx.getResources(), (Bitmap) icon.getBackgroundBitmap(false));
            pressedShadow = new BitmapDrawable(ctx.getResources(), (Bitmap) icon.getBackgroundBitmap(true));
            focusedShadow = new BitmapDrawable(ctx.getResources(), (Bitmap) icon.getFocusedBitmap());
            new BitmapDrawable(ctx.getResources(), (Bitmap) icon.getNeutralBitmap());
        }
        else {
            ShapeDrawable shape = new ShapeDrawable(new RectShape());
            dropShadow = shape;
            Paint auxPaint = shape.getPaint();
            if (defaultBitmap != null) {
                auxPaint.setColor(stateColors[0]);
            }
            auxPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            shape = new ShapeDrawable(new RectShape());
            pressedShadow = shape;
            auxPaint = shape.getPaint();
            auxPaint.setColor(stateColors[2]);
            auxPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            shape = new ShapeDrawable(new RectShape());
            focusedShadow = shape;
            auxPaint = shape.getPaint();
            auxPaint.setColor(stateColors[1]);
            auxPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            auxPaint = new ShapeDrawable(new RectShape()).getPaint();
            auxPaint.setColor(stateColors[0]);
            auxPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            // The colour rectangles leave a 1-pixel frame around the inset image.
            borderSize = 1;
        }

        // Each state's drawable stacks the background at full size with the same image inset by
        // borderSize on every side.
        if (image != null) {
            Drawable[] layerNeutral = {dropShadow, image};
            LayerDrawable shadow = new LayerDrawable(layerNeutral);
            shadow.setLayerInset(0, 0, 0, 0, 0);
            shadow.setLayerInset(1, borderSize, borderSize, borderSize, borderSize);

            Drawable[] layers = {pressedShadow, image};
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            layerDrawable.setLayerInset(0, 0, 0, 0, 0);
            layerDrawable.setLayerInset(1, borderSize, borderSize, borderSize, borderSize);

            Drawable[] layerFoc = {focusedShadow, image};
            LayerDrawable layerDrawableF = new LayerDrawable(layerFoc);
            layerDrawableF.setLayerInset(0, 0, 0, 0, 0);
            layerDrawableF.setLayerInset(1, borderSize, borderSize, borderSize, borderSize);

            Drawable[] layersHigh = {dropShadow, image};
            LayerDrawable layerDrawableHigh = new LayerDrawable(layersHigh);
            layerDrawableHigh.setLayerInset(0, 0, 0, 0, 0);
            layerDrawableHigh.setLayerInset(1, borderSize, borderSize, borderSize, borderSize);

            // A StateListDrawable uses the first entry that matches, so order matters: neither
            // focused nor pressed shows the normal layer; focused and pressed, or only pressed,
            // shows the pressed layer; focused but not pressed shows the focused layer.
            if (enabled) {
                btnDrawable.addState(new int[] {-android.R.attr.state_focused,
                        -android.R.attr.state_pressed
                }, shadow);
                btnDrawable.addState(new int[] {android.R.attr.state_focused,
                        android.R.attr.state_pressed
                }, layerDrawable);
                btnDrawable.addState(new int[] {android.R.attr.state_focused,
                        -android.R.attr.state_pressed
                }, layerDrawableF);

                btnDrawable.addState(new int[] {android.R.attr.state_pressed}, layerDrawable);
            }
            else {
                // An empty state set matches every state, so a disabled control always shows the
                // normal background.
                btnDrawable.addState(new int[] {}, layerDrawableHigh);
            }
        }
        else {
            if (enabled) {
                btnDrawable.addState(new int[] {-android.R.attr.state_focused,
                        -android.R.attr.state_pressed
                }, dropShadow);
                btnDrawable.addState(new int[] {android.R.attr.state_focused,
                        android.R.attr.state_pressed
                }, pressedShadow);
                btnDrawable.addState(new int[] {android.R.attr.state_focused,
                        -android.R.attr.state_pressed
                }, focusedShadow);

                btnDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedShadow);
            }
            else {
                btnDrawable.addState(new int[] {}, dropShadow);
            }
        }
        button.setBackground(btnDrawable);
        label.setText(value);
        // An empty value hides the label so that it takes no space below the button.
        label.setVisibility(StringUtils2.isEmpty(value) ? View.GONE : View.VISIBLE);

        ViewStyles.applyTextStyleWithGravity(label, textStyle, (byte) 2, textStyle.color);
        // enabled also sets whether the container and the button can take focus.
        this.enabled = enabled;
        this.setFocusable(enabled);
        button.setFocusable(enabled);
    }

    /**
     * Returns the label text even when the label is hidden.
     */
    public String getIconButtonText() {
        return label.getText().toString();
    }

    public View[] getSubViews() {
        return new View[] {button, label};
    }

    @Override
    public void onClick(View v) {
        // A tap on a view without focus first moves focus to it. The listener is called only when
        // enabled, and the keyboard hide call runs in every case.
        if (v != null && !v.hasFocus()) {
            v.requestFocusFromTouch();
        }
        if (v != null && enabled) {
            if (changeListener != null) {
                changeListener.onChoiceSelected(this, null);
            }
        }
        KeyboardUtils.hideKeyboard(v);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When dialogWidth is positive and smaller than the offered size, the width spec is
        // replaced while its mode is kept: an offered 800 with a dialogWidth of 600 measures at
        // 600.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (Dimens.dialogWidth > 0 && Dimens.dialogWidth < width) {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Dimens.dialogWidth, widthMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a touch-up while enabled and with the container unfocused is consumed; it runs
        // performClick, which reaches onClick with this control. All other events return false and
        // fall through to the default handling.
        if (event.getAction() == MotionEvent.ACTION_UP && enabled && !this.isFocused()) {
            performClick();
            return true;
        }
        else {
            return false;
        }
    }

    public void setValueChangeListener(ChoiceListener valueChangeListener) {
        changeListener = valueChangeListener;
    }

}
