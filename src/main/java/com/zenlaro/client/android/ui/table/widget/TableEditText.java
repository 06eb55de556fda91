/*
 * An edit text used as a table cell that validates its text, switches between valid and invalid
 * backgrounds, and forwards focus, value and key-navigation events to a RowActionListener.
 * setupField does the one-time wiring: it registers the view as its own text, focus and click
 * listener and installs editor-action handling. bindField reapplies style, validity and text when
 * the cell is rebound. tableFieldSelectListener must be set before any validation or focus change,
 * because validate2 and onFocusChange call it without a null check.
 */
package com.zenlaro.client.android.ui.table.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import app.client.ClientProxy;
import app.screen.ScreenCallback;
import screen.ScreenSearchHelper;
import app.style.Point2;
import app.style.StyleState;
import app.style.ValueProvider;
import app.table3.Coordinate;
import app.table3.RowActionListener;
import app.table3.TableUtil;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui3.ChoiceListener;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import barcode.scanner.ScanCallback;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;

public class TableEditText extends ValidatedEditText implements View.OnClickListener, ScanCallback {

	public RowActionListener tableFieldSelectListener;
	public StateListDrawable invalidBackground;
	public StateListDrawable validBackground;
	public ChoiceListener valueChangeListener3;
	public boolean notifyOnChange = false;

	public boolean mandatory = false;
	public int fieldType = -1;

	public TableEditText(Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
	}

	@Override
	public void validate2(boolean isSimpleUpdate) {
		// A valid result is reported through onFieldFocusChanged and an invalid one through
		// onFieldValueChanged, and each result also sets the matching background.
		valid = ScreenSearchHelper.validateInput(getText().toString(), type, numeric, null);
		if (valid) {
			tableFieldSelectListener.onFieldFocusChanged(this, getText().toString());
			setBackground(validBackground);
		} else {
			tableFieldSelectListener.onFieldValueChanged(this, getText().toString());
			setBackground(invalidBackground);
		}
		// The value-change listener fires only for a non-simple update on a focused field with
		// notifyOnChange set, and the view is tagged as a timer-based change first.
		if (valueChangeListener3 != null && !isSimpleUpdate && hasFocus() && notifyOnChange) {
			setTag(R.id.tag_timerbased_valuechange, true);
			valueChangeListener3.onChoiceSelected(this, getText().toString());
		}
	}

	public final void updateBackgrounds(boolean mandatory, int fieldType, boolean numeric) {
		// The drawables are rebuilt only when an input differs from the current state. numeric is
		// compared with the field but never stored here, so a differing numeric argument rebuilds
		// the drawables on every call.
		if (this.mandatory != mandatory || this.fieldType != fieldType || numeric != this.numeric) {
			this.mandatory = mandatory;
			this.fieldType = fieldType;
			validBackground = StyleDrawables.createTextFieldBackground(theme, this.mandatory, this.fieldType, numeric);
			invalidBackground = StyleDrawables.createInvalidTextFieldBackground(theme, this.mandatory, this.fieldType, numeric);
		}
	}

	public final void refreshBackground() {
		// An invalid field always gets the invalid background and a valid numeric field the valid
		// one. A valid non-numeric field has its text checked again with true as the third
		// argument, and that result picks the background.
		if (valid) {
			if (numeric) {
				setBackground(validBackground);
			} else {
				if (numeric || ScreenSearchHelper.validateInput(getText().toString(), type, true, null)) {
					setBackground(validBackground);
				} else {
					setBackground(invalidBackground);
				}
			}
		} else {
			setBackground(invalidBackground);
		}
	}

	public void setupField(byte type, boolean numeric, boolean decimal, String text, Point2 style, byte align, final boolean mandatory,
	                       final int fieldType, boolean notifyOnChange, ScreenCallback optionListener, StyleState theme, ValueProvider backgroundProvider,
	                       String noteId, boolean fixed) {
		// regular settings
		configure(type, numeric, decimal, text, style, align, optionListener, theme, backgroundProvider, noteId, fixed);
		this.notifyOnChange = notifyOnChange;

		this.addTextChangedListener(this);
		this.setOnFocusChangeListener(this);
		this.setSelectAllOnFocus(true);
		this.setOnClickListener(this);

		// special settings for table
		this.setFocusable(decimal);
		this.setFocusableInTouchMode(decimal);
		this.setCursorVisible(decimal);
		InputMethodManager inputMethodManager = (InputMethodManager) ClientProxy.getInstance().host.getSystemService(Context.INPUT_METHOD_SERVICE);

		// Validity is computed here with decimal as the third argument, the same way bindField
		// does.
		valid = ScreenSearchHelper.validateInput(getText().toString(), this.type, decimal, null);
		updateBackgrounds(mandatory, fieldType, decimal);
		// updateBackgrounds builds nothing when its inputs already match the current state. For
		// example, a first call with mandatory false, fieldType -1 and decimal equal to numeric
		// leaves both drawables null, so they are built here from the current fields.
		if (validBackground == null || invalidBackground == null) {
			validBackground = StyleDrawables.createTextFieldBackground(this.theme, this.mandatory, this.fieldType, this.numeric);
			invalidBackground = StyleDrawables.createInvalidTextFieldBackground(this.theme, this.mandatory, this.fieldType, this.numeric);
		}
		refreshBackground();

		// edittext settings
		this.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionID, KeyEvent event) {
				Coordinate coordinate = (Coordinate) view.getTag();
				// Action IDs 5, 6 and 7 match the EditorInfo actions next, done and previous. Each
				// is handled only when the view's tag is a Coordinate: next moves to the following
				// cell, done clears focus and hides the keyboard but still returns false, and
				// previous is passed to KeyboardUtils.
				if (actionID == 5 && coordinate != null) {
					return TableUtil.focusNextCell(view, coordinate, tableFieldSelectListener);
				}
				if (actionID == 6 && coordinate != null) {
					TableEditText.this.clearFocus();
					KeyboardUtils.hideKeyboard(view);
				} else if (actionID == 7 && coordinate != null) {
					return KeyboardUtils.moveFocusOnEnter(view, actionID);
				}
				return false;
			}
		});
	}

	public void bindField(byte type, boolean decimal, String text, Point2 style, byte align, boolean mandatory,
	                      int fieldType, boolean notifyOnChange) {
		ViewStyles.applyTextStyleWithGravity(this, style, align, style.color);
		this.setHeight(Dimens.buttonSize);
		// This caps the input at 1023 characters.
		ViewStyles.setMaxLength(this, 255 * 4 + 3);
		this.setSelectAllOnFocus(true);

		// set member values
		this.notifyOnChange = notifyOnChange;
		// The validity result is stored both in the valid field and as a view tag.
		this.setTag(R.id.tag_field_valid, valid = ScreenSearchHelper.validateInput(text, type, decimal, null));
		updateBackgrounds(mandatory, fieldType, decimal);
		refreshBackground();
		// update text
		if (!StringUtils2.isSameText(getText().toString(), text)) {
			this.setText(text);
		}
	}

	@Override
	public void onResult(String text, Bitmap bitmap) {
	}

	@Override
	public void onError(final String encoding) {
		// The text is set and selected on the view's message queue rather than directly in the
		// callback.
		post(new Runnable() {
			@Override
			public void run() {
				setText(encoding);
				selectAll();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only non-numeric fields hide the keyboard and report onViewToggled with false.
		if (!numeric) {
			KeyboardUtils.hideCurrentKeyboard();
			if (tableFieldSelectListener != null) {
				tableFieldSelectListener.onViewToggled(this, false);
			}
		}
		getText().toString();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		String text = getText().toString();
		boolean touchMode = v.isInTouchMode();

		setTag(R.id.tag_field_focused, hasFocus);
		// Gaining focus selects all text after a 200 ms delay and reports the row index stored
		// under tag_table_row_idx. Losing focus moves the caret to the start and notifies the
		// value-change listener regardless of notifyOnChange.
		if (hasFocus) {
			// select the whole text once the focus has settled
			postDelayed(new Runnable() {
				@Override
				public void run() {
					selectAll();
				}
			}, 200);
			tableFieldSelectListener.onRowSelected((Integer) this.getTag(R.id.tag_table_row_idx));
		} else {
			this.setSelection(0);
			if (valueChangeListener3 != null) {
				valueChangeListener3.onChoiceSelected(this, getText().toString());
			}
		}

		// The superclass handler runs after the table-specific handling.
		super.onFocusChange(v, hasFocus);
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		event.toString();
		// Key-up events for Tab and the arrow keys are consumed, so focus moves only on key-down.
		switch (keyCode) {
			default:
				return false;
			case KeyEvent.KEYCODE_TAB:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				} else {
					Coordinate coordinate = (Coordinate) view.getTag();
					if (coordinate != null) {
						return TableUtil.focusNextCell(view, coordinate, tableFieldSelectListener);
					}
					return super.onKey(view, keyCode, event);
				}
			case KeyEvent.KEYCODE_ENTER:
				// Enter is passed to KeyboardUtils together with the view's keyHandler.
				return KeyboardUtils.handleKeyEvent(view, event, this.keyHandler);
			case KeyEvent.KEYCODE_DPAD_UP: {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				// Up and down search for the next focus target inside the view returned by
				// findQuestionView. The key is consumed even when no target exists.
				View nextFocus = FocusFinder.getInstance().findNextFocus(ValueUtils.findQuestionView(this), this, View.FOCUS_UP);
				if (null != nextFocus) nextFocus.requestFocus();
				return true;
			}
			case KeyEvent.KEYCODE_DPAD_DOWN: {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				View nextFocus = FocusFinder.getInstance().findNextFocus(ValueUtils.findQuestionView(this), this, View.FOCUS_DOWN);
				if (null != nextFocus) nextFocus.requestFocus();
				return true;
			}

			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				// Left leaves the field only when the caret is at position 0, and never to a view
				// tagged tag_field_dummy. Otherwise the key goes to normal caret movement.
				if (getSelectionStart() == 0) {
					View nextFocus = FocusFinder.getInstance().findNextFocus(ValueUtils.findQuestionView(this), this, View.FOCUS_LEFT);
					if (null != nextFocus && (nextFocus.getTag(R.id.tag_field_dummy) == null)) {
						nextFocus.requestFocus();
					}
					return true;
				}
				return super.onKey(view, keyCode, event);

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (event.getAction() == KeyEvent.ACTION_UP) {
					return true;
				}
				// Right leaves the field only when the selection ends at the text's end. For
				// example, with text "12" a caret at 2 moves focus, while a caret at 1 moves
				// within the text.
				if (getSelectionEnd() == getText().length()) {
					View nextFocus = FocusFinder.getInstance().findNextFocus(ValueUtils.findQuestionView(this), this, View.FOCUS_RIGHT);
					if (null != nextFocus) nextFocus.requestFocus();
					return true;
				}
				return super.onKey(view, keyCode, event);
		}
	}

	@Override
	public void setValueChangeListener(ChoiceListener valueChangeListener) {
		this.valueChangeListener3 = valueChangeListener;
	}

	public void setTableFieldSelectListener(RowActionListener selectListener) {
		this.tableFieldSelectListener = selectListener;
	}

}
