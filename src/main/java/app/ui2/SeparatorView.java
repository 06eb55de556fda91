/*
 * Draws one straight line with a stroke Paint along the top edge, or down the left edge when the
 * view is taller than wide. The line is solid or patterned by a DashPathEffect that
 * setSeparatorStyle picks. onMeasure keeps the measured width and sets the height from
 * strokeWidth, which setSeparatorWeight derives through weightToPx. The setters change the shared
 * paint, path effect or fields and then post a redraw.
 */
package app.ui2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.PaintDrawable;
import android.util.DisplayMetrics;
import android.view.View;

public class SeparatorView extends View {

  /**
   * Style 0 gives a zero-height view; styles 2 and 3 build dashed or dotted effects.
   */
  public byte          style;   // Separator Style
  public int           strokeWidth;

  public Path          path;
  public Paint         paint;
  public PathEffect    pathEffect;

  public SeparatorView(Context context) {
    super(context);
    setContentDescription("SeparatorView");
    this.strokeWidth = weightToPx((byte) 1);
    this.style = 0;
    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(strokeWidth);
    // default: red
    paint.setColor(0xFFFF0000);
    path = new Path();
    float[] intervals = {0.0f, 0.0f, 0.0f, 0.0f};
    float phase = 0.0f;
    pathEffect = new DashPathEffect(intervals, phase);
  }

  /**
   * Maps weights 0, 1 and 2 to 1, 2 and 3 dp and doubles the result; any other weight gives 0. At
   * density 2, weight 1 gives 4 px, doubled to 8.
   */
  public final int weightToPx(byte weight){
    int px = 0;
    if(weight == 0){
      px = dpToPx(1);
    }
    else if(weight == 1){
      px = dpToPx(2);
    }
    else if(weight == 2){
      px = dpToPx(3);
    }
    px *= 2;
    return px;
  }

  public final int dpToPx(int valueInDp) {
    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
    // The product is truncated, so 5 dp at density 1.5 gives 7.
    int dp = (int) (valueInDp * metrics.density);
    return dp;
  }

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // The effect is applied on every draw, so the effect most recently chosen by setSeparatorStyle
    // is used.
    paint.setPathEffect(pathEffect);
    int height = this.getMeasuredHeight();
    int width = this.getMeasuredWidth();
    // The Path object is reused, so without the reset each draw would add another segment to the
    // old ones.
    path.reset();
    if(height > width){
      path.moveTo(0,0);
      path.lineTo(0, height);
      canvas.drawPath(path, paint);
    }
    else{
      path.moveTo(0,0);
      path.lineTo(width, 0);
      canvas.drawPath(path, paint);
    }
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if(style != 0){
      // The stroke is centred on the path at y = 0, so only half of it falls inside the view; a
      // strokeWidth of 8 gives a height of 4.
      setMeasuredDimension(getMeasuredWidth(), strokeWidth/2);
    }
    else{
      setMeasuredDimension(getMeasuredWidth(), 0);
    }
  }

  public void setSeparatorBackgroundColor(int colour) {
    setBackgroundColor(colour);
  }

  public void setSeparatorBackgroundDrawable(PaintDrawable background) {
    setBackground(background);
  }

  public void setSeparatorColor(int colour) {
    paint.setColor(colour);
    postInvalidate();
  }

  public void setSeparatorStyle(byte style) {
    if(style == 1){
      float[] intervals = {0.0f, 0.0f, 0.0f, 0.0f};
      float phase = 0.0f;
      pathEffect = new DashPathEffect(intervals, phase);
      this.style = style;
    }
    else if(style == 2){
      int dash_size = dpToPx(5);
      float[] intervals = {dash_size, dash_size, dash_size, dash_size};
      float phase = 0.0f;
      pathEffect = new DashPathEffect(intervals, phase);
      this.style = style;
    }
    else if(style == 3){
      int dot_size = strokeWidth;
      // Dots and gaps are each half the stroke width, so a width of 8 draws 4 px dots with 4 px
      // gaps.
      float[] intervals = {dot_size/2f, dot_size/2f, dot_size/2f, dot_size/2f};
      float phase = 0.0f;
      pathEffect = new DashPathEffect(intervals, phase);
      this.style = style;
    }
    else{
      // Other style values are stored but keep the previous path effect.
      this.style = style;
    }
    postInvalidate();
  }

  public void setSeparatorVisibility(boolean visible) {
    if (visible) {
      this.setVisibility(VISIBLE);
    } else {
      this.setVisibility(GONE);
    }
  }

  public void setSeparatorWeight(byte weight) {
    // This only redraws, so the new strokeWidth affects the height from onMeasure when the view is
    // next measured.
    this.strokeWidth = weightToPx(weight);
    paint.setStrokeWidth(strokeWidth);
    postInvalidate();
  }
}
