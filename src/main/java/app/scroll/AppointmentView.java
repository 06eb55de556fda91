/*
 * Draws one appointment as a filled, outlined rectangle with its title wrapped inside, and turns a
 * short tap into a selection event. A tap takes two calls. First onTouchEvent records the press
 * time and raw x. Then intercept, called later for the same gesture, accepts it only if it comes
 * within 250 ms and rawX has not grown by more than 10 dp. The coordinates in bounds belong to the
 * parent's canvas, because TimeGridView draws these views directly and feeds them its own touch
 * events. Selection is reported through AppointmentSelectionListener, with a flag telling whether
 * the view was already selected.
 */
package app.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.style.Point2;

import app.style.StyleState;

import app.ui.util.ViewStyles;

import app.ui.util.ScreenUtils;

import app.ui.util.TextWrapper;

import app.core.SplashScreenConfig;

import calendar.Appointment;

public class AppointmentView extends View implements InterceptScrollView.TouchInterceptor {
  public final StyleState colorScheme;
  public final int appointmentId;
  /**
   * Float copy of bounds, used both for hit testing in onTouchEvent and as the rectangle painted
   * in onDraw.
   */
  public final RectF boundsF;
  public final Rect bounds;
  public final DisplayMetrics metrics;
  /**
   * When false, onTouchEvent consumes events without recording a press, so intercept never accepts
   * a tap on this view.
   */
  public boolean enabled;
  public final String text;
  public final Paint textPaint = new Paint();
  public final Paint fillPaint = new Paint();
  public final Paint strokePaint = new Paint();
  public final Paint selectedFillPaint = new Paint();
  public final Paint selectedStrokePaint = new Paint();
  public AppointmentSelectionListener listener;
  public boolean selected = false;
  /**
   * pressTime, pressX and pressed are written by onTouchEvent and read by intercept; intercept
   * clears pressed on every rejected gesture.
   */
  public long pressTime = 0L;
  public float pressX = 0.0f;
  public boolean pressed = false;
  
  public AppointmentView(final Context context, final DisplayMetrics metrics, final Rect bounds, final Appointment appointment, final StyleState scheme) {
    super(context);
    final int appointmentColor = appointment.getColor();
    colorScheme = scheme;
    this.metrics = metrics;
    this.bounds = bounds;
    appointmentId = appointment.getId();
    text = appointment.getTitle();
    enabled = appointment.isEnabled();
    boundsF = new RectF((float)bounds.left, (float)bounds.top, (float)bounds.right, (float)bounds.bottom);
    this.setLayoutParams(new ViewGroup.LayoutParams(bounds.width(), bounds.height()));
    // The scheme's stroke colour also fills the selected state, so a selected block shows as a
    // solid rectangle in the border colour.
    final int strokeColor = scheme.getStartX();
    fillPaint.setColor(appointmentColor);
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setAntiAlias(true);
    strokePaint.setColor(strokeColor);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setAntiAlias(true);
    selectedFillPaint.setColor(strokeColor);
    selectedFillPaint.setStyle(Paint.Style.FILL);
    selectedFillPaint.setAntiAlias(true);
    selectedStrokePaint.setColor(strokeColor);
    selectedStrokePaint.setStyle(Paint.Style.STROKE);
    selectedStrokePaint.setAntiAlias(true);
    textPaint.setStyle(Paint.Style.FILL);
    textPaint.setAntiAlias(true);
    final Point2 textStyle = appointment.getTextStyle();
    final int textColor = textStyle.color;
    final float scaledDensity = 0.85f;
    // Example: if getTextSize gives 16 and dpToPx turns that into 32 px, the size is (int)(32 *
    // 0.85) = 27 px.
    final int textSize = (int)(ScreenUtils.dpToPx(SplashScreenConfig.getTextSize(textStyle.y)) * scaledDensity);
    final Typeface font = ViewStyles.createTypeface(textStyle);
    textPaint.setColor(textColor);
    textPaint.setTypeface(font);
    textPaint.setTextSize((float)textSize);
  }
  
  @Override
  public boolean intercept(final MotionEvent event) {
    // Both checks compare against the press recorded by onTouchEvent; with the 10 dp threshold at
    // density 2, rawX may grow by at most 20 px.
    final boolean quickClick = System.currentTimeMillis() - pressTime < 250L;
    final boolean noMove = event.getRawX() - pressX <= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, metrics);
    if (quickClick && pressed && noMove) {
      // A second tap on a selected view leaves it selected and reports true; a first tap selects
      // it, repaints and reports false.
      if (selected) {
        if (listener != null) {
          listener.onAppointmentToggled(appointmentId, true);
        }
      }
      else {
        selected = true;
        this.invalidate();
        if (listener != null) {
          listener.onAppointmentToggled(appointmentId, false);
        }
      }
      // Returning true tells the caller the gesture was taken, after which TimeGridView deselects
      // the other views.
      return true;
    }
    pressed = false;
    return false;
  }
  
  public int getAppointmentId() {
    return appointmentId;
  }
  
  @Override
  public void onDraw(final Canvas canvas) {
    if (selected) {
      canvas.drawRect(boundsF, selectedFillPaint);
      canvas.drawRect(boundsF, selectedStrokePaint);
    }
    else {
      canvas.drawRect(boundsF, fillPaint);
      canvas.drawRect(boundsF, strokePaint);
    }
    // Example: a 60 px tall block with 6 px margins and 20 px lines fits floor(48 / 20) = 2 lines;
    // if not even one line fits, no text is drawn.
    final float margin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3.0f, metrics);
    final float height = boundsF.bottom - boundsF.top;
    final float twoMargin = 2.0f * margin;
    final float width = boundsF.right - boundsF.left - twoMargin;
    final Paint.FontMetrics metrics = textPaint.getFontMetrics();
    final float lineHeight = -metrics.ascent + metrics.descent;
    final int numLines = (int)Math.floor((height - twoMargin) / lineHeight);
    if (numLines > 0) {
      final float startX = boundsF.left + margin;
      // Ascent is negative, so subtracting it puts the first baseline one ascent below the top
      // margin, which keeps the glyphs inside the block.
      final float startY = boundsF.top + margin - metrics.ascent;
      TextWrapper.drawWrappedText(canvas, text, startX, startY, (int)width, numLines, 0, textPaint);
    }
  }
  
  @Override
  public void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
  }
  
  @Override
  public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // The size comes only from bounds; the parent's measure specs are ignored.
    this.setMeasuredDimension(bounds.width(), bounds.height());
  }
  
  @Override
  public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    this.invalidate();
  }
  
  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // Returning true here makes TimeGridView.onTouchEvent stop offering the event to later views.
    if (!enabled) {
      return true;
    }
    if (boundsF.contains(event.getX(), event.getY())) {
      pressTime = System.currentTimeMillis();
      pressX = event.getRawX();
      pressed = true;
    }
    // Returns false even after recording a press, so the caller keeps offering the event to the
    // other views.
    return false;
  }
  
  public void setCalendarCellDayListener(final AppointmentSelectionListener listener) {
    this.listener = listener;
  }
  
  public interface AppointmentSelectionListener {
    /**
     * p0 is the appointment id; p1 is true when the view was already selected before the tap.
     */
    void onAppointmentToggled(final int p0, final boolean p1);
  }
}
