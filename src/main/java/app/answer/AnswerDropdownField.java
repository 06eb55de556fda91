/*
 * Presents a single-line field that cannot be typed into and picks one answer from OptionItem
 * values through a drop-down list. setUp wraps the options as AnswerItem entries, takes the last
 * preselected one as the current choice, and builds the adapter and item-click handling. Taps,
 * D-pad keys and Enter then open the list, move through it or step the choice; each step updates
 * selectedIndex, the item's selected flag and currentText, then calls onItemSelected. currentText
 * keeps the full label, while the shown text is an ellipsized copy that is rebuilt on layout and
 * after configuration changes.
 */
package app.answer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import icons.DensityUtils;

import app.screen.ScreenCallback;

import app.style.Point2;
import app.style.ValueProvider;

import app.ui.selection.ItemListener;

import app.ui.util.KeyboardUtils;
import app.ui.util.TextEllipsizer;
import app.ui.util.ViewStyles;

import app.ui2.Dimens;
import app.ui2.StyleDrawables;

import app.ui3.RequiredCheckable;

import options.OptionItem;

import app.format.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class AnswerDropdownField extends CustomEditText implements RequiredCheckable, ItemListener, View.OnClickListener, View.OnFocusChangeListener, View.OnKeyListener {
    public List<AnswerItem> answers;
    public AnswerAdapter adapter;
    /**
     * Index into answers of the chosen item; -1 means nothing is chosen.
     */
    public int selectedIndex = -1;
    /**
     * Widest drop-down width applied so far; it is set back to 0 when the configuration changes so
     * rows can size the list again.
     */
    public int dropDownWidth = 0;
    /**
     * Full text of the current choice; the visible text may be a shortened copy of it.
     */
    public String currentText = "";
    public boolean editable;
    public boolean emptyAllowed;

    /**
     * Tracks whether the list is open: showDropDown sets it and dismissDropDown clears it.
     */
    public boolean dropDownShowing;
    /**
     * Touch-down position and time are kept so the up event can tell a tap from a drag or a long
     * press.
     */
    public float touchDownX;
    public float touchDownY;
    public long lastTouchTime;
    public Point2 textStyle;
    public ScreenCallback keyHandler;
    public final ValueProvider inputStyle;

    /**
     * inputStyle must be set before setUp runs, because setUp reads its first option as the bitmap
     * for the right-hand icon. Removing the key listener and hiding the cursor keeps the field
     * from accepting typed text.
     */
    public AnswerDropdownField(Context context, String title, Point2 titleStyle, byte titleAlignment, String description, OptionItem[] options, boolean editable, Point2 textStyle, byte textAlignment, int index, ValueProvider iconProvider, ScreenCallback keyHandler, boolean emptyAllowed, String extraText, boolean extraFlag) {
        super(new ContextThemeWrapper(context, R.style.ThemeLight));
        inputStyle = iconProvider;
        this.keyHandler = keyHandler;
        this.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.setSingleLine(true);
        this.setKeyListener(null);
        this.setCursorVisible(false);
        this.setCompoundDrawablePadding(Dimens.smallGap);
        this.setUp(title, titleStyle, titleAlignment, description, options, editable, textStyle, textAlignment, index, emptyAllowed, extraText, extraFlag);
    }

    @Override
    public boolean isMissingRequired() {
        // emptyAllowed holds the required flag that the question dialog passes, so a missing value
        // is reported only when it is set and nothing is chosen.
        return this.emptyAllowed && this.selectedIndex == -1;
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * Action 0 is a touch down and 1 is a touch up; every event still goes on to the superclass
     * afterwards. Example: a down at (10,10) and an up at (20,22) 200 ms later give deltas of 10
     * and 12, both within 15, so the tap counts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch(event.getAction()) {
            case 0:
                this.lastTouchTime = System.currentTimeMillis();
                this.touchDownX = event.getX();
                this.touchDownY = event.getY();
                break;
            case 1:
                float upX = event.getX();
                float upY = event.getY();
                float downX = this.touchDownX;
                float downY = this.touchDownY;
                float deltaX = Math.abs(downX - upX);
                float deltaY = Math.abs(downY - upY);
                long elapsed = System.currentTimeMillis() - this.lastTouchTime;
                // Only a short tap without movement toggles the drop-down
                if (deltaX <= 15.0F && deltaY <= 15.0F && elapsed <= 300L) {
                    // A tap while the list is open only clears the flag, so the next tap gets past
                    // the early return in showDropDown.
                    if (this.dropDownShowing) {
                        this.dropDownShowing = false;
                    } else if (this.editable) {
                        this.requestFocusFromTouch();
                        this.requestFocus();
                        if (this.editable) this.showDropDown();
                    }
                }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * Resets every piece of selection state before building the new list, so the method can be
     * called again to load another set of options.
     */
    public void setUp(String title, Point2 titleStyle, byte titleAlignment, String description, OptionItem[] options, boolean editable, Point2 textStyle, byte textAlignment, int index, boolean emptyAllowed, String extraText, boolean extraFlag) {
        this.editable = editable;
        this.selectedIndex = -1;
        this.emptyAllowed = emptyAllowed;
        this.textStyle = textStyle;
        ViewStyles.applyTextStyleWithGravity(this, textStyle, textAlignment, textStyle.color);
        this.setHeight(Dimens.buttonSize);
        this.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewStyles.createBitmapDrawable((Bitmap)inputStyle.getOptionA(), editable), null);
        int count = options.length;
        this.answers = new ArrayList();
        this.selectedIndex = -1;
        this.setText("");
        this.currentText = "";
        // If several options are preselected, the last one becomes selectedIndex and the shown
        // text.
        if (count > 0) {
            for(int position = 0; position < count; ++position) {
                AnswerItem answerItem = new AnswerItem(options[position]);
                this.answers.add(answerItem);
                if (answerItem.selected) {
                    this.selectedIndex = position;
                    this.currentText = answerItem.answer.label.toString();
                    this.setText(this.currentText);
                }
            }
        }

        this.setFocusable(editable);
        this.setFocusableInTouchMode(editable);
        this.setCursorVisible(editable);
        this.setFocusable(editable);
        this.setFocusableInTouchMode(editable);
        this.setOnFocusChangeListener(this);
        this.setOnKeyListener(this);
        // Each row copies the field's height, text color, size and typeface, and can widen the
        // drop-down to fit its text.
        this.adapter = new AnswerAdapter(getContext(), android.R.layout.simple_list_item_1, this.answers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView = (TextView)super.getView(position, convertView, parent);
                textView.setBackground(StyleDrawables.createButtonBackground(0, -2829100, true));
                textView.setMinimumHeight(0);
                textView.setMinHeight(0);
                textView.setHeight(AnswerDropdownField.this.getHeight());
                textView.setTextColor(AnswerDropdownField.this.getCurrentTextColor());
                // getTextSize returns pixels; dividing by display density turns that back into the
                // unit that setTextSize(float) expects.
                textView.setTextSize(AnswerDropdownField.this.getTextSize() / AnswerDropdownField.this.getResources().getDisplayMetrics().density);
                textView.setTypeface(AnswerDropdownField.this.getTypeface());
                int width = AnswerDropdownField.this.getWidth();
                // Example: a field width of 600, text width of 500 and left and right total
                // padding of 20 each (both doubled) give 580. The row then uses max(600, 580) =
                // 600, capped at the screen width in pixels.
                int requiredWidth = ValueFormatter.measureTextWidth(textView.getText().toString(), AnswerDropdownField.this.textStyle, AnswerDropdownField.this.getContext());
                requiredWidth += textView.getTotalPaddingLeft() * 2;
                requiredWidth += textView.getTotalPaddingRight() * 2;
                requiredWidth += parent.getRootView().getPaddingLeft();
                requiredWidth += parent.getRootView().getPaddingRight();
                requiredWidth = Math.max(width, requiredWidth);
                requiredWidth = Math.min(requiredWidth, AnswerDropdownField.this.getContext().getResources().getDisplayMetrics().widthPixels);
                // The drop-down only ever grows to fit the widest row seen
                if (AnswerDropdownField.this.dropDownWidth < requiredWidth) {
                    AnswerDropdownField.this.setDropDownWidth(requiredWidth);
                    AnswerDropdownField.this.dropDownWidth = requiredWidth;
                }
                // Posted so it runs once the row is attached; focus then moves into the enclosing
                // ListView.
                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (textView.getParent() instanceof ListView) {
                            ListView listview = (ListView)textView.getParent();
                            listview.requestFocus();
                            listview.requestFocusFromTouch();
                        }
                    }
                });
                return textView;
            }
        };
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clears the flag on the previous choice before marking the clicked one, so only
                // the new item is marked.
                if (AnswerDropdownField.this.selectedIndex != -1) {
                    AnswerDropdownField.this.answers.get(AnswerDropdownField.this.selectedIndex).selected = false;
                }
                AnswerDropdownField.this.selectedIndex = position;
                AnswerDropdownField.this.answers.get(position).selected = true;
                AnswerDropdownField.this.currentText = AnswerDropdownField.this.getText().toString();
                // Available width is the measured width minus the left padding twice, the right
                // padding and a density-scaled margin; the full text is then ellipsized to that
                // width.
                int availableWidth = AnswerDropdownField.this.getMeasuredWidth() - AnswerDropdownField.this.getPaddingLeft() * 2;
                availableWidth = availableWidth - AnswerDropdownField.this.getPaddingRight();
                availableWidth = availableWidth - DensityUtils.SCALE_35.scale(AnswerDropdownField.this.getResources().getDisplayMetrics().density);
                AnswerDropdownField.this.setText(TextEllipsizer.ellipsizeText(AnswerDropdownField.this, availableWidth, AnswerDropdownField.this.currentText));
                AnswerDropdownField.this.onItemSelected(position, null);
            }
        });
        this.setAdapter(this.adapter);
        // A threshold of 0 allows the list to open without any typed characters.
        this.setThreshold(0);
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // In touch mode no keys are handled here, so they go on to the default handling.
        if (view.isInTouchMode()) {
            return false;
        } else {
            switch(keyCode) {
                // Key code 21 is D-pad left. With the list open it moves the highlight up one row.
                // With the list closed it steps the choice back one. Both the down and up events
                // are consumed.
                case 21:
                    if (this.dropDownShowing) {
                        if (event.getAction() == 0) {
                            this.setListSelection(this.getListSelection() - 1);
                        }

                        return true;
                    }

                    // At index 0, or with nothing chosen (-1), the choice stays as it is.
                    if (event.getAction() == 0 && this.selectedIndex > 0) {
                        --this.selectedIndex;
                        this.setText(this.answers.get(this.selectedIndex).answer.label);
                        this.answers.get(this.selectedIndex).selected = true;
                        this.currentText = this.getText().toString();
                        this.onItemSelected(this.selectedIndex, null);
                    }

                    return true;
                // Key code 22 is D-pad right, which mirrors left. With the list closed, a choice
                // of -1 steps to 0. Example: with 3 answers and selectedIndex 2, nothing changes.
                case 22:
                    if (this.dropDownShowing) {
                        if (event.getAction() == 0) {
                            this.setListSelection(this.getListSelection() + 1);
                        }

                        return true;
                    }

                    if (event.getAction() == 0 && this.selectedIndex < this.answers.size() - 1) {
                        ++this.selectedIndex;
                        this.setText(this.answers.get(this.selectedIndex).answer.label);
                        this.answers.get(this.selectedIndex).selected = true;
                        this.currentText = this.getText().toString();
                        this.onItemSelected(this.selectedIndex, null);
                    }

                    return true;
                // D-pad center (23) and space (62) act on key up: they hide the keyboard and open
                // the list, or commit the highlighted row if the list is already open. A field
                // that is not editable lets the key pass on.
                case 23:
                case 62:
                    if(!editable) return false;
                    if (event.getAction() == 1) {
                        if(!dropDownShowing) {
                            KeyboardUtils.hideCurrentKeyboard();
                            if(editable) showDropDown();
                        } else {
                            this.performCompletion();
                        }
                    }

                    return true;
                // D-pad up (19) is consumed while the first row is highlighted, so it does not
                // move focus out of the list.
                case 19:
                    if (this.getListSelection() == 0) {
                        return true;
                    }

                    return false;
                // Enter (66) on key up commits the highlighted row when the list is open;
                // otherwise it goes to KeyboardUtils with keyHandler. On key down it is consumed
                // only when the field is editable.
                case 66:
                    if (event.getAction() == 1) {
                        if (this.dropDownShowing) {
                            this.performCompletion();
                            return true;
                        }

                        return KeyboardUtils.handleKeyEvent(view, event, keyHandler);
                    }

                    return editable;
                default:
                    return false;
            }
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The full text is ellipsized again on every layout from the new bounds. Example: a
        // 400-pixel-wide field with 16-pixel paddings leaves 400 - 32 - 16 = 352, minus the
        // density-scaled margin.
        int availableWidth = right - left;
        availableWidth = availableWidth - this.getPaddingLeft() * 2;
        availableWidth = availableWidth - this.getPaddingRight();
        availableWidth = availableWidth - DensityUtils.SCALE_35.scale(this.getResources().getDisplayMetrics().density);
        this.setText(TextEllipsizer.ellipsizeText(this, availableWidth, this.currentText));
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The 100 ms delay lets the new measured width settle before the text is ellipsized again.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                int availableWidth = AnswerDropdownField.this.getMeasuredWidth() - AnswerDropdownField.this.getPaddingLeft() * 2;
                availableWidth = availableWidth - AnswerDropdownField.this.getPaddingRight();
                availableWidth = availableWidth - DensityUtils.SCALE_35.scale(AnswerDropdownField.this.getResources().getDisplayMetrics().density);
                String ellipsized = TextEllipsizer.ellipsizeText(AnswerDropdownField.this, availableWidth, AnswerDropdownField.this.currentText);
                AnswerDropdownField.this.setText(ellipsized);
            }
        }, 100L);
        // An open list is closed and reopened 200 ms later. dismissDropDown clears the flag first,
        // so the delayed showDropDown is not stopped by its own guard.
        if (this.dropDownShowing) {
            this.dropDownWidth = 0;
            this.dismissDropDown();
            this.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnswerDropdownField.this.showDropDown();
                }
            }, 200L);
        }

    }

    @Override
    public void showDropDown() {
        // Returns at once if the list is already open, so the superclass is not asked to show it
        // twice.
        if (dropDownShowing) return;
        Log.i("dropfield", " showDropDown() ");
        super.showDropDown();
        // After 250 ms the current choice is highlighted in the list, if there is one.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AnswerDropdownField.this.selectedIndex > -1) {
                    AnswerDropdownField.this.setListSelection(AnswerDropdownField.this.selectedIndex);
                }

            }
        }, 250L);
        this.dropDownShowing = true;
    }

    @Override
    public void dismissDropDown() {
        Log.i("dropfield", " dismissDropDown() ");
        super.dismissDropDown();
        dropDownShowing = false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Checks the view's own focus state rather than the hasFocus argument, and hides the soft
        // keyboard when focus is gained.
        if (view != null && view.hasFocus()) {
            KeyboardUtils.hideKeyboard(view);
        }
    }

    @Override
    public void onItemSelected(int position, Object value) {
        // Without a hardware keyboard the field gives up focus after a choice; with one, it keeps
        // focus so keys keep working.
        if (!KeyboardUtils.hasHardwareKeyboard(this.getContext())) {
            this.clearFocus();
        }
    }

    /**
     * Returns the full choice text, not the possibly ellipsized text on screen.
     */
    public String getDropDownValue() {
        return this.currentText;
    }

    public String getSelectedAnswerItemClientKey() {
        // Returns an empty string when nothing is chosen.
        return this.selectedIndex > -1 ? (this.answers.get(this.selectedIndex)).answer.clientKey : "";
    }

    public int getSelectedAnswerItemIndex() {
        return this.selectedIndex;
    }
}
