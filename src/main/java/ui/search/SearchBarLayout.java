/*
 * A horizontal search bar holding a SearchEditText, styled from the given style state and value
 * provider. The bar registers itself as the field's SearchBarListener and passes each query on to
 * its own listener with itself as the source view, so callers see the bar rather than the inner
 * field. focusEditText and setSearchText give outside code direct control of the field.
 */
package ui.search;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;

import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;

public class SearchBarLayout extends LinearLayout implements SearchBarListener {
    public final SearchBarListener listener;
    public final SearchEditText editText;

    public SearchBarLayout(
            Context context, boolean applyBackground, boolean leftActionEnabled, Point2 style,
            StyleState config, ValueProvider provider, SearchBarListener listener,
            ScreenCallback keyHandler) {
        super(context);
        this.listener = listener;
        setLayoutParams(new LayoutParams(-1, -2));
        setOrientation(HORIZONTAL);
        setGravity(16);
        setPadding(Dimens.paddingMedium, Dimens.paddingMedium, Dimens.paddingMedium, Dimens.paddingMedium);
        if (applyBackground) {
            ViewStyles.applyBackgroundFill(config.getSecondaryColor(), this, 0);
        }
        setContentDescription("SearchBar");

        // A zero-size view that can take focus, placed before the field, so focus can rest in the
        // bar without being on the field.
        View dummyFocus = new View(getContext());
        dummyFocus.setFocusable(true);
        dummyFocus.setFocusableInTouchMode(true);
        dummyFocus.setLayoutParams(new LayoutParams(0, 0));
        addView(dummyFocus);

        StateListDrawable fieldBg = StyleDrawables.createTextFieldBackground(
                config, false, -1, true);
        editText = new SearchEditText(getContext());
        editText.setBackground(fieldBg);
        editText.configure((byte) 0, "", provider, keyHandler, leftActionEnabled);
        editText.setLayoutParams(new LayoutParams(-1, -2));
        editText.setHighlightColor(config.getElevation());
        ViewStyles.applyTextStyleWithGravity(editText, style, (byte) 0, style.color);
        editText.setHeight(Dimens.buttonSize);
        // The field reports to this bar, which relays to the outer listener; nothing else links
        // the two.
        editText.setSearchBarListener(this);
        addView(editText);
    }

    public void focusEditText() {
        // Acts only when the field isn't focused already, so a repeat call doesn't toggle the
        // keyboard back.
        if (!editText.isFocused()) {
            editText.requestFocus();
            KeyboardUtils.toggleKeyboard();
        }
    }

    public SearchEditText getSearchBarEditText() {
        return editText;
    }

    @Override
    public void onSearchChanged(View searchBarLayout, String query) {
        if (listener != null) {
            // The source view is replaced with this layout; the incoming view argument is not
            // used.
            listener.onSearchChanged(this, query);
        }
    }

    public void setSearchText(String text) {
        // setText passes through the field's text watcher, so this can also trigger a search
        // notification.
        editText.setText(text);
    }
}
