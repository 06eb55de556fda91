/*
 * A SpannableString with a single span over the whole text that replaces the typeface, style and
 * size whenever the text is measured or drawn.
 */
package app.text;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A hint text drawn in its own typeface, style (Typeface.NORMAL, BOLD, ...) and size in pixels,
 * whatever the field's own text uses.
 */
public class StyledHint extends SpannableString {

    public StyledHint(final Typeface typeface, String text, final Integer style, final Float textSize) {
        super(text);
        // The same settings are applied in both callbacks so the hint is measured at the size it
        // is drawn at, and layout and drawing agree.
        setSpan(new MetricAffectingSpan() {
            @Override
            public void updateMeasureState(TextPaint paint) {
                // style and textSize are unboxed each time the text is measured, so a null value
                // throws during layout, not in the constructor.
                paint.setTypeface(Typeface.create(typeface, style));
                paint.setTextSize(textSize);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                updateMeasureState(paint);
            }
        }, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }
}
