/*
 * Measures the line height of four text styles and stores them, with a few minimum sizes, in
 * static fields. A scratch TextView is restyled four times through
 * ViewStyles.applyTextStyleWithColor, with a second Point2 value of 0 to 3. After each restyle the
 * font metrics are read and 18 dp is added. Constructing an instance again rewrites every field.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import app.style.Point2;
import app.ui.util.ScreenUtils;
import app.ui.util.ViewStyles;

public class TextMetrics {

   public static int titleLineHeight;
   public static int bodyLineHeight;
   public static int captionLineHeight;
   public static int smallLineHeight;
   public static int minDividerHeight;
   public static int minDividerWeight;
   public static int cornerRadius;
   public static Typeface typeface;

   public TextMetrics(Context ctx) {
      // The TextView is never shown; it only supplies a Paint that carries each applied style.
      TextView tv = new TextView(ctx);
      ViewStyles.applyTextStyleWithColor(tv, new Point2((byte) 1, (byte) 0), 0xFF000000);
      Paint.FontMetrics fm = tv.getPaint().getFontMetrics();
      // fm.top is negative above the baseline, so this is the full glyph span; top -20 and bottom
      // 5 give 25, plus 18 dp (36 px at density 2) gives 61.
      float baseLineHeight =  (- fm.top + fm.bottom);
      titleLineHeight = (int)(baseLineHeight + ScreenUtils.dpToPx(18));
      ViewStyles.applyTextStyleWithColor(tv, new Point2((byte) 1, (byte) 1), 0xFF000000);
      fm = tv.getPaint().getFontMetrics();
     baseLineHeight = (- fm.top + fm.bottom);
      bodyLineHeight = (int)(baseLineHeight + ScreenUtils.dpToPx(18));
      ViewStyles.applyTextStyleWithColor(tv, new Point2((byte) 1, (byte) 2), 0xFF000000);
      fm = tv.getPaint().getFontMetrics();
      baseLineHeight =  (- fm.top + fm.bottom);
      captionLineHeight = (int)(baseLineHeight + ScreenUtils.dpToPx(18));
      ViewStyles.applyTextStyleWithColor(tv, new Point2((byte) 1, (byte) 3), 0xFF000000);
      fm = tv.getPaint().getFontMetrics();
      baseLineHeight = (- fm.top + fm.bottom);
      smallLineHeight = (int)(baseLineHeight + ScreenUtils.dpToPx(18));
      minDividerHeight = (int)ScreenUtils.dpToPx(1); if (minDividerHeight < 1) minDividerHeight = 1;
      // At density 1, 1.5 dp truncates to 1, so the floor raises it to 2.
      minDividerWeight = (int)ScreenUtils.dpToPx(1.5f); if (minDividerWeight < 2) minDividerWeight = 2;
      cornerRadius = (int)ScreenUtils.dpToPx(6);
      ScreenUtils.dpToPx(3);
      ScreenUtils.dpToPx(3);
      ScreenUtils.dpToPx(3);
   }
}
