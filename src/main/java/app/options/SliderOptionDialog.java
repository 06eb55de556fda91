/*
 * Edits one option's value in a text field. For a LongItem the field takes signed numbers, and a
 * bounded LongItem also gets a SeekBar whose drags write into the field. apply parses and checks
 * the field and stores the result in item.value, which FullWidthDialog then hands to the listener.
 */
package app.options;

import android.text.InputType;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import app.render2.TypedValue2;
import app.style.ThemeProvider;
import ui.settings.LongItem;
import ui.settings.SliderElement;

/**
 * Edits a typed-in option: a text field, or for a numeric option a number field, and for a
 * numeric option with bounds a slider between them.
 */
public class SliderOptionDialog extends FullWidthDialog implements SeekBar.OnSeekBarChangeListener {
    public final SliderElement item;
    public final EditText field;
    public final SeekBar slider;
    /** The slider's steps: the bounded range, at most Integer.MAX_VALUE steps wide. */
    public final long step;

    public SliderOptionDialog(SliderElement item, OptionListener listener, ThemeProvider theme) {
        super(listener, theme, (String) item.data, item.subtitle);
        this.item = item;
        this.field = new EditText(getContext());
        this.field.setSingleLine(true);
        // Only a LongItem counts as numeric; any other SliderElement keeps plain text input and
        // gets no slider.
        boolean numeric = item instanceof LongItem;
        if (numeric) {
            this.field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        // A null value starts with an empty field.
        this.field.setText(item.value == null ? "" : item.value.toString());
        this.viewList.add(this.field);
        this.contentLayout.addView(this.field);
        if (numeric && ((LongItem) item).bounded) {
            LongItem bounded = (LongItem) item;
            long range = bounded.upper - bounded.lower;
            // SeekBar takes an int maximum, so a range wider than Integer.MAX_VALUE is walked in
            // steps. With lower 0 and upper 10000000000, the range divided by Integer.MAX_VALUE is
            // 4, so the step is 5 and the maximum 2000000000. A range of 100 keeps step 1 and
            // maximum 100.
            this.step = range > Integer.MAX_VALUE || range < 0 ? range / Integer.MAX_VALUE + 1 : 1;
            this.slider = new SeekBar(getContext());
            this.slider.setMax((int) (range / this.step));
            // The value must be a Long here. It is clamped into the bounds before it becomes a
            // position, so 150 with bounds 0 to 100 sets progress 100.
            long current = ((Long) item.value).longValue();
            this.slider.setProgress((int) ((Math.max(bounded.lower, Math.min(bounded.upper, current)) - bounded.lower) / this.step));
            this.slider.setOnSeekBarChangeListener(this);
            this.viewList.add(this.slider);
            this.contentLayout.addView(this.slider);
        } else {
            // Without a slider no change listener is registered, so onProgressChanged never runs
            // for this dialog.
            this.step = 1;
            this.slider = null;
        }
        // A null cancel text becomes an empty string; the apply text is passed as it is.
        setFooterButtons(item.cancelText != null ? item.cancelText : "", item.applyText, theme);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags write the field, so setting the progress in the constructor leaves the
        // stored value's text as it was.
        if (fromUser) {
            LongItem bounded = (LongItem) this.item;
            // progress times step is computed as a long, and the result is capped at upper.
            this.field.setText(String.valueOf(Math.min(bounded.upper, bounded.lower + progress * this.step)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public TypedValue2 getItem() {
        return this.item;
    }

    /** Text is taken as it is; a number must parse and lie within the bounds. */
    @Override
    public boolean apply() {
        // Surrounding spaces are dropped before the text is stored or parsed.
        String text = this.field.getText().toString().trim();
        if (!(this.item instanceof LongItem)) {
            // A text option takes any text, even an empty one.
            this.item.value = text;
            return true;
        }
        LongItem numeric = (LongItem) this.item;
        long value;
        try {
            value = Long.parseLong(text);
        } catch (NumberFormatException e) {
            // The error shows the text that did not parse; an empty field fails here too.
            this.field.setError(text);
            return false;
        }
        // The bounds are checked for every LongItem, whether or not it was flagged bounded.
        if (value < numeric.lower || value > numeric.upper) {
            // The error names the allowed range, for example "0 – 100".
            this.field.setError(numeric.lower + " \u2013 " + numeric.upper);
            return false;
        }
        // Stored boxed as a Long.
        this.item.value = value;
        return true;
    }
}
