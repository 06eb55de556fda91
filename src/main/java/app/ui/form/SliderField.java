/*
 * Wraps an inflated seek bar with min and max labels and a value label that floats above the
 * thumb. The constructor builds state-dependent thumb and progress drawables, then calls
 * configure, which maps the integer range onto seek bar steps so that progress p stands for p ×
 * step + minValue. Seek bar changes update the label text and progress and set needsAlign;
 * onGlobalLayout then repositions the label with alignLabel after layout has run. The label text
 * is also the value returned by getValue and passed to changeListener when a drag ends.
 */
package app.ui.form;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.CustomSeekBar;

import app.client.DrawableLoader;
import app.style.Point2;
import app.style.StyleState;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui3.ChoiceListener;
import app.ui3.Refreshable;
import app.util3.StringUtils2;

/**
 * Slider field showing the selected value above the thumb
 */
public class SliderField extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener {

  public LinearLayout.LayoutParams labelParams;

  /**
   * Set by every progress change; onGlobalLayout aligns only then or when the width changes, since
   * thumb bounds are meaningful only after layout.
   */
  public boolean needsAlign = true;
  /**
   * Last seek bar width seen by onGlobalLayout; a different width forces realignment.
   */
  public int lastWidth = 0;

  public final StyleState colors;
  public LayerDrawable idleThumb;
  public LayerDrawable pressedThumb;

  /**
   * The value that progress 0 represents.
   */
  public int minValue = 0;
  public CustomSeekBar seekBar;
  public TextView valueLabel;
  public TextView minLabel;
  public TextView maxLabel;
  public int maxProgress;
  /**
   * Seek bar position counted in steps, not the displayed value.
   */
  public int progress;
  public int step;

  public ChoiceListener changeListener;
  public Refreshable touchListener;
  /**
   * When true the value label is never made visible, neither while dragging nor in configure.
   */
  public boolean valueLocked = false;
  /**
   * Records that onDetachedFromWindow removed the layout listener, so onAttachedToWindow knows to
   * add it back.
   */
  private boolean layoutListenersRemoved = false;

  /**
   * Create a slider field
   */
  public SliderField(Context context,
                     int min_value,
                     int max_value,
                     String initialValue,
                     int step,
                     Point2 tsd,
                     StyleState crs,
                     ChoiceListener changeListener,
                     Refreshable touchListener,
                     boolean enabled) {

    super(context);
    this.changeListener = changeListener;
    this.touchListener = touchListener;
    colors = crs;

    // focus
    setFocusable(false);
    setFocusableInTouchMode(false);

    // initialize view
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.slider, null);
    layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
    layout.setPadding(0, Dimens.paddingMedium, 0, 0);

    seekBar = (CustomSeekBar) layout.findViewById(R.id.seekBar);
    valueLabel = (TextView) layout.findViewById(R.id.textView);
    minLabel = (TextView) layout.findViewById(R.id.minValue);
    maxLabel = (TextView) layout.findViewById(R.id.maxValue);

    // prepare custom drawables
    idleThumb = (LayerDrawable) DrawableLoader.getDrawable(getContext(), R.drawable.seekbar_thumb_idle);
    pressedThumb = (LayerDrawable) DrawableLoader.getDrawable(getContext(), R.drawable.seekbar_thumb_pressed);
    addView(layout);

    // create thumb drawables
    LayerDrawable thumb = idleThumb;
    LayerDrawable thumbActive = pressedThumb;
    StateListDrawable tmpdraw = new StateListDrawable();
    // The thumb shows pressedThumb while pressed and idleThumb otherwise; the empty state set is
    // the catch-all entry.
    tmpdraw.addState(new int[]{-android.R.attr.state_pressed}, thumb);
    tmpdraw.addState(new int[]{android.R.attr.state_pressed}, thumbActive);
    tmpdraw.addState(new int[]{}, thumb);
    seekBar.setThumb(tmpdraw);
    seekBar.setThumbOffset(0);

    // create and set progress drawables
    int IDLE_NEW = crs.getStrokeWidth();
    int BACKGROUND_NEW = crs.getBottomPadding();

    GradientDrawable pgrse = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{IDLE_NEW, IDLE_NEW});
    pgrse.setCornerRadius(5f);
    // Clipping from the left shows only the share of the fill that matches the seek bar's level.
    ClipDrawable progressDrawable = new ClipDrawable(pgrse, Gravity.LEFT, ClipDrawable.HORIZONTAL);

    int dips = Dimens.paddingLarge;
    GradientDrawable rectangleShapeDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                                                                   new int[]{BACKGROUND_NEW,
                                                                             BACKGROUND_NEW});
    rectangleShapeDrawable.setCornerRadius(5f);
    // Only the track is inset by paddingLarge on both sides; the fill is not.
    InsetDrawable dr = new InsetDrawable(rectangleShapeDrawable, dips, 0, dips, 0);

    Drawable backgroundLayer = dr;
    Drawable progressLayer = progressDrawable;
    Drawable backgroundLayer2 = backgroundLayer;

    // The track layer is drawn first, with the progress layer over it.
    Drawable d = new LayerDrawable(new Drawable[]{backgroundLayer2, progressLayer});
    seekBar.setProgressDrawable(d);

    // configure runs before the change listener is attached, so its setProgress fires no callback
    // and changeListener is not notified on set-up.
    configure(initialValue, min_value, max_value, step, enabled, tsd);

    // add listener
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        if (fromUser) {
          if (!valueLocked)
            valueLabel.setVisibility(View.VISIBLE);
          // The label shows progress × step + minValue; e.g. step 5, min 10 and progress 3 give
          // "25".
          valueLabel.setText(String.valueOf(progress * SliderField.this.step + SliderField.this.minValue));
          SliderField.this.progress = progress;
        }

        // only do this when data is layoutted
        needsAlign = true;
      }

      // Lets touchListener react as soon as a drag starts.
      public void onStartTrackingTouch(SeekBar seekBar) {
        if (SliderField.this.touchListener != null)
          SliderField.this.touchListener.refresh2();
      }

      public void onStopTrackingTouch(SeekBar seekBar) {
        if (SliderField.this.changeListener != null) {
          // On release the label text, not the raw progress, is reported as the chosen value.
          SliderField.this.changeListener.onChoiceSelected(SliderField.this, valueLabel.getText().toString());
        }
      }
    });

    // Layout passes of either the seek bar or the label reach onGlobalLayout.
    seekBar.getViewTreeObserver().addOnGlobalLayoutListener(this);
    valueLabel.getViewTreeObserver().addOnGlobalLayoutListener(this);

  }

  public void alignLabel() {

    labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT);

    // detect bound left
    Rect bounds = seekBar.getSeekBarThumb().getBounds();
    // The margin centres the label on the thumb; e.g. thumb centre 100 and label width 40 give 80.
    int margin = bounds.centerX() - valueLabel.getMeasuredWidth() / 2;

    // If the label fits right of the margin it is left-aligned there, with negative margins
    // clamped to 0; otherwise it is pinned to the right, e.g. width 300 and centre 290 give margin
    // 270, leaving 30 < 40.
    if (seekBar.getMeasuredWidth() - margin > valueLabel.getMeasuredWidth()) {

      // correct parent negative margins
      if (margin < 0) {
        margin = 0;
      }

      labelParams.gravity = Gravity.LEFT;
      labelParams.setMargins(margin, 0, 0, 0);
    } else {

      // detect bound right
      labelParams.leftMargin = 0;
      labelParams.gravity = Gravity.RIGHT;
    }

    valueLabel.setLayoutParams(labelParams);
  }

  public void configure(String existingValue, int min_value, int max_value, int step, boolean enabled, Point2 tsd) {

    // The bar is disabled during set-up and enabled again only in the enabled branch below.
    seekBar.setEnabled(false);
    minValue = min_value;

    // value range
    int range = max_value - min_value;
    this.step = step;

    // remember original value
    int ov = min_value;
    try {
      // A null or non-numeric existingValue leaves the value at min_value.
      ov = Integer.parseInt(existingValue);
    } catch (Exception e) {
    }

    // Integer division rounds down to a step: min 10, max 50, step 5 and "27" give progress 3,
    // maxProgress 8 and label "25"; a step of 0 throws ArithmeticException.
    progress = (ov - minValue) / step;
    maxProgress = range / step;
    String valueS = String.valueOf(progress * step + minValue);

    seekBar.setMax(maxProgress);
    seekBar.setProgress(progress);

    // The label is shown only with an existing value and no lock, but its text is set either way.
    if (!StringUtils2.isEmpty(existingValue) && !valueLocked) {
      valueLabel.setVisibility(View.VISIBLE);
    } else {
      valueLabel.setVisibility(View.INVISIBLE);
    }
    valueLabel.setText(String.valueOf(progress * step + minValue));

    // apply style
    ViewStyles.applyFontStyle(valueLabel, tsd);
    minLabel.setText(String.valueOf(min_value));
    ViewStyles.applyTextStyleWithColor(minLabel, tsd, tsd.color);
    maxLabel.setText(String.valueOf(max_value));
    ViewStyles.applyTextStyleWithColor(maxLabel, tsd, tsd.color);

    // smaller text
    float lbtsizenew = minLabel.getTextSize();
    // Min and max labels are shrunk to 90% of their pixel size.
    lbtsizenew *= 0.9f;
    minLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lbtsizenew);
    maxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, lbtsizenew);

    if (!enabled) {

      // style disabled slider
      ((GradientDrawable) idleThumb.findDrawableByLayerId(R.id.shapeBorder)).setColor(Color.TRANSPARENT);
      ((GradientDrawable) idleThumb.findDrawableByLayerId(R.id.shapeContent)).setColor(colors.getBottomPadding());
      // Disabled: all three labels take the track colour; the enabled branch recolours only the
      // value label, so min and max keep the tsd colour.
      valueLabel.setTextColor(colors.getBottomPadding());
      minLabel.setTextColor(colors.getBottomPadding());
      maxLabel.setTextColor(colors.getBottomPadding());
      seekBar.setEnabled(false);

    } else {

      // style active slider
      ((GradientDrawable) idleThumb.findDrawableByLayerId(R.id.shapeBorder)).setColor(Color.TRANSPARENT);
      ((GradientDrawable) idleThumb.findDrawableByLayerId(R.id.shapeContent)).setColor(colors.getStrokeWidth());
      ((GradientDrawable) pressedThumb.findDrawableByLayerId(R.id.shapeBorder))
          .setColor(colors.getStrokeWidth() & 0x2fffffff);
      ((GradientDrawable) pressedThumb.findDrawableByLayerId(R.id.shapeContent)).setColor(colors.getStrokeWidth());
      valueLabel.setTextColor(colors.getStrokeWidth());
      seekBar.setEnabled(true);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Re-adds the layout listener that onDetachedFromWindow removed, so alignment resumes after
    // reattaching.
    if (layoutListenersRemoved) {
      layoutListenersRemoved = false;
      getViewTreeObserver().addOnGlobalLayoutListener(this);
      getViewTreeObserver().addOnGlobalLayoutListener(this);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // Both registrations from the seekbar and the label live in the window observer.
    getViewTreeObserver().removeOnGlobalLayoutListener(this);
    getViewTreeObserver().removeOnGlobalLayoutListener(this);
    layoutListenersRemoved = true;
    super.onDetachedFromWindow();
  }

  public String getValue() {
    try {
      return valueLabel.getText().toString();
    } catch (Exception exex) {
    }
    // Falls back to the minimum value if reading the label throws.
    return String.valueOf(minValue);
  }

  public void onGlobalLayout() {

    int currentWidth = seekBar.getWidth();
    // A width change, including the first layout, forces realignment.
    if (currentWidth != lastWidth) {
      lastWidth = currentWidth;
      alignLabel();
    }

    try {
      // The flag is cleared before aligning; exceptions are printed, not thrown, so a failed
      // alignment never breaks the layout pass.
      if (needsAlign) {
        needsAlign = false;
        alignLabel();
      }
    } catch (Exception exex) {
      exex.printStackTrace();
    }
  }
}
