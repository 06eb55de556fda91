/*
 * Shows a vertical list of single-choice options taken from a form model entry and tracks which
 * one is chosen. populate rebuilds the rows from the entry's choices and tags each button with its
 * index. A click on a button calls onChoiceSelected, which moves the selection, forwards the
 * chosen item's key to selectionListener and reports the group's own tab index to errorCallback.
 * items and the child views share indexes, so checkedIndex addresses both.
 */
package app.ui3;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.zenlaro.client.android.app.R;

import form.InputFormModel;
import options.OptionItem;
import app.screen.ScreenCallback;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;

import java.util.ArrayList;

public class RadioChoiceGroup extends RadioGroup implements ChoiceListener, RequiredCheckable {
    public ArrayList<OptionItem> items = new ArrayList<>();
    /**
     * -1 means nothing is chosen; any other value indexes both items and the child views.
     */
    public int checkedIndex = -1;
    public boolean enabledState;
    public final StyleState config;
    public final ValueProvider theme;
    public final ChoiceListener selectionListener;
    public boolean required;
    public TabListener errorCallback;


    public RadioChoiceGroup(Context context, ChoiceListener choiceListener,
                            ValueProvider provider, StyleState config,
                            ScreenCallback screenCallback, boolean isEnabled) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        setOrientation(VERTICAL);
        setContentDescription("RadioButtonGroup");
        this.enabledState = isEnabled;
        this.config = config;
        this.theme = provider;
        this.selectionListener = choiceListener;
    }

    @Override
    public void onChoiceSelected(View v, Object obj) {
        // The previous button is deselected first, so at most one row shows as selected.
        if (checkedIndex > -1) {
            ((RadioOptionButton) getChildAt(checkedIndex)).setSelected(false);
        }
        // The index comes from the tag that populate set on the clicked view; the key argument is
        // not used.
        checkedIndex = (int) v.getTag(R.id.tag_view_index);
        ((RadioOptionButton) getChildAt(checkedIndex)).setSelected(true);
        if (selectionListener != null) {
            selectionListener.onChoiceSelected(this, items.get(checkedIndex).key);
        }
        if (errorCallback != null) {
            // The group's own index tag is optional; without it, no tab is reported.
            Integer tabIndex = (Integer) getTag(R.id.tag_view_index);
            if (tabIndex != null) {
                errorCallback.onTabSelected(tabIndex);
            }
        }
    }

    public void populate(InputFormModel reader, int i) {
        // All state is reset before rebuilding, so a second call replaces the rows rather than
        // adding to them.
        this.items.clear();
        checkedIndex = -1;
        removeAllViews();
        Point2 style = reader.getPrimaryStyle(i);
        byte gravity = reader.getGravity(i);
        boolean isEnabled = reader.isProtected(i);
        required = reader.isEntryRequired(i);
        OptionItem[] options = reader.getEntryChoices(i);
        for (int itemIndex = 0; itemIndex < options.length; itemIndex++) {
            OptionItem option = options[itemIndex];
            items.add(option);
            RadioOptionButton optionButton = new RadioOptionButton(getContext());
            optionButton.setLayoutParams(new LayoutParams(-1, -2));
            optionButton.setup(null, option.selected, isEnabled, enabledState,
                    option.label, style, gravity, theme, this);
            // If several options arrive selected, the last one becomes checkedIndex.
            if (option.selected) {
                checkedIndex = itemIndex;
                check(itemIndex);
            }
            optionButton.setTag(R.id.tag_view_index, itemIndex);
            addView(optionButton);
        }
    }

    @Override
    public boolean isMissingRequired() {
        // An entry with no options never counts as missing, even when it is required. Example:
        // required, three options, none picked gives true.
        return required && checkedIndex == -1
                && items.size() > 0;
    }

    public String getCheckedRadioButtonKey() {
        return checkedIndex != -1 ? items.get(checkedIndex).key : null;
    }

    public void setInputErrorCallback(TabListener errorCallback) {
        this.errorCallback = errorCallback;
    }
}
