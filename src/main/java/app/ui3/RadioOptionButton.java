/*
 * A radio-style button whose look comes from a style point and a theme provider. Its clicks go to
 * a ChoiceListener instead of the normal radio toggle. setup installs the state icon, the click
 * handler and the listener, then calls applyStyle. applyStyle sets selection, enabled state, text,
 * font, size, gravity, color, minimum height and a left image.
 */
package app.ui3;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;

import app.core.SplashScreenConfig;
import app.style.Point2;
import app.style.ValueProvider;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;

public class RadioOptionButton extends RadioButton implements View.OnClickListener {

    public ChoiceListener listener;

    public RadioOptionButton(Context context) {
        super(context);
    }

    public void setup(Bitmap image, boolean selected, boolean enabled, boolean hideImage,
                      String label, Point2 style, byte gravity, ValueProvider paintProvider,
                      ChoiceListener listener) {
        setButtonDrawable(StyleDrawables.createIconStates(getContext(), paintProvider, hideImage));
        setOnClickListener(this);
        this.listener = listener;
        applyStyle(image, selected, enabled, label, style, gravity);
    }

    public void applyStyle(Bitmap image, boolean selected, boolean enabled,
                           String label, Point2 style, byte gravity) {
        setSelected(selected);
        setEnabled(enabled);
        setText(label);
        int defaultColor = style.color;
        setTypeface(ViewStyles.createTypeface(style));
        // The text size is looked up from style.y and applied in density-independent pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, SplashScreenConfig.getTextSize(style.y));
        // Gravity codes 0, 1 and 2 pick three different alignments; any other code falls back to
        // the alignment used for 0.
        switch (gravity) {
            case 0: setGravity(19);
                break;
            case 1: setGravity(21);
                break;
            case 2: setGravity(17);
                break;
            default: setGravity(19);
        }
        if (style.color != -1) {
            setTextColor(style.color);
        } else {
            setTextColor(defaultColor);
        }
        setMinimumHeight(Dimens.buttonSize);
        setCompoundDrawablesWithIntrinsicBounds(ViewStyles.createBitmapDrawable(image, enabled), null, null, null);
        setCompoundDrawablePadding(0);
    }

    @Override
    public void onClick(View v) {
        // A click on a button that is already selected does nothing, so the listener only hears
        // about a change of choice.
        if (listener != null && !isSelected()) {
            listener.onChoiceSelected(this, "X");
        }
    }
}
