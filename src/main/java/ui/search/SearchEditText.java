/*
 * A single-line search field that reports query changes to a SearchBarListener through a debounce.
 * It shows a left search or scan icon and a right action icon, and handles taps on those icons
 * itself. configure must run first: it sets the listeners, icons, limits and input type, and
 * registers the text watcher. Typing runs beforeTextChanged, onTextChanged and afterTextChanged,
 * which posts a delayed message that messageHandler turns into onSearchChanged; clearing the text
 * reports an empty query at once. A tap on the right icon clears the text. When enabled, a tap on
 * the left icon starts the barcode scanner, and onError puts the text it returns into the field.
 */
package ui.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlaro.client.android.ui.commons.edittext.CustomEditText;

import app.screen.ScreenCallback;
import app.style.ValueProvider;
import app.ui.util.EditTextUtils;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.util2.ValueUtils;
import app.util3.StringUtils2;
import barcode.scanner.BarcodeScanner;
import barcode.scanner.ScanCallback;

public class SearchEditText extends CustomEditText implements TextWatcher, View.OnFocusChangeListener,
		View.OnKeyListener, ScanCallback {
	public Drawable searchIcon; // LEFT Drawable
	/**
	 * Holds the last non-null right drawable given to setCompoundDrawables; onTouchEvent uses its
	 * bounds for the clear tap.
	 */
	public Drawable clearDrawable; // RIGHT Drawable
	public Drawable actionDrawable;
	public ScreenCallback keyHandler;
	public boolean leftActionEnabled;

    public SearchBarListener listener;
    /**
     * When true, taps on either icon are consumed instead of reaching the text view.
     */
    public boolean consumeEvent = true;
    /**
     * Extra pixels around each icon that still count as a hit.
     */
    public int clickTolerance = 5;
    public Handler delayHandler = new Handler();
    /**
     * True when the text is empty; it decides between reporting at once and debouncing.
     */
    public boolean isEmpty = true;

    /**
     * Sets the text and shows the action icon together.
     */
    public static void setTextWithAction(SearchEditText _this, final String text) {
		_this.setText(text);
		_this.setActionDrawableRight(_this.actionDrawable);
	}

	public SearchEditText(Context context) {
		super(context);
	}

	/**
	 * Handles message code 1 only; its obj is the query text captured when the message was posted.
	 */
	public final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (message.what == 1) {
				if (listener != null) {
					listener.onSearchChanged(SearchEditText.this, (String) message.obj);
				}
			}
		}
	};

	// Debounces search notifications; a single character waits longer.
	@Override
	public void afterTextChanged(Editable s) {
		// Any pending report is cancelled, so only the last edit in a burst is delivered. Example:
		// typing a schedules a report in 1500 ms; typing b 300 ms later cancels it and schedules
		// ab in 750 ms.
		if (!isEmpty) {
			messageHandler.removeMessages(1);
			Message msg = Message.obtain(messageHandler, 1, getText().toString());
			if (s != null && s.toString().length() == 1) {
				messageHandler.sendMessageDelayed(msg, 1500);
			} else {
				messageHandler.sendMessageDelayed(msg, 750);
			}
		} else {
			// Empty text is reported at once and pending reports are dropped, so an older query
			// cannot arrive after the clear.
			messageHandler.removeMessages(1);
			if (listener != null) {
				listener.onSearchChanged(this, "");
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int lenAfter) {
		// This runs before the edit and sees the old text, so the first character typed into an
		// empty field brings up the action icon.
		if (getText().toString().length() == 0) {
			setActionDrawableRight(actionDrawable);
			isEmpty = true;
		}
	}

	public void configure(byte inputType, String text, ValueProvider paintProvider,
						  ScreenCallback keyHandler, boolean leftActionEnabled) {
		this.keyHandler = keyHandler;
		this.leftActionEnabled = leftActionEnabled;
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Action id 6 equals the IME action set below, so the keyboard's action key clears
				// focus; any other action moves focus on.
				if (actionId == 6) {
					clearFocus();
				} else {
					KeyboardUtils.moveFocusOnEnter(v, actionId);
				}
				return false;
			}
		});
		setSingleLine(true);
		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnFocusChangeListener(this);
		setOnKeyListener(this);
		setCursorVisible(true);
		setCompoundDrawablePadding(Dimens.paddingLarge);
		Bitmap searchDrawable;
		// The left icon differs depending on whether a tap on it starts the scanner.
		if (leftActionEnabled) {
			searchDrawable = (Bitmap) paintProvider.getOptionLowerGAlt();
		} else {
			searchDrawable = (Bitmap) paintProvider.getOptionLowerE();
		}
		if (searchDrawable != null) {
			searchIcon = ViewStyles.createBitmapDrawable(searchDrawable, true);
			// Installs the left icon with nothing on the right.
			setActionDrawableRight(null);
		}
		actionDrawable = ViewStyles.createBitmapDrawable((Bitmap) paintProvider.getOptionLowerJ(),
				true);
		setMinHeight(Dimens.buttonSize);
		// Non-blank starting text shows the action icon and counts as non-empty. The watcher is
		// added only at the end, so this text is not reported.
		if (!StringUtils2.isBlank(text)) {
			setActionDrawableRight(actionDrawable);
			setText(text);
			isEmpty = false;
		}
		ViewStyles.setMaxLength(this, 255);
		setConsumeEvent(true);
		ViewStyles.setImeAction(this, 6);
		EditTextUtils.setInputTypeForCode(this, inputType);
		// Codes 2 and 35 give integer input and 5 gives decimal input. Codes 1, 3, 4 and 7 set
		// fixed types, and any other code gets a default type.
		if (inputType != 1) {
			if (inputType == 2) {
				EditTextUtils.setIntegerInputType(this);
			} else if (inputType != 3) {
				if (inputType == 4) {
					setInputType(17);
				} else if (inputType != 5) {
					if (inputType == 7) {
						setInputType(129);
					} else if (inputType != 35) {
						setInputType(540673);
					} else {
						EditTextUtils.setIntegerInputType(this);
					}
				} else {
					EditTextUtils.setDecimalInputType(this);
				}
			} else {
				setInputType(3);
			}
		} else {
			setInputType(16417);
		}
		// Registered last, so the setup above does not trigger any search.
		addTextChangedListener(this);
	}

	@Override
	public void onError(final String text) {
		// delayHandler was created with the view, so the text is set on that thread's looper.
		delayHandler.post(new Runnable() {
			public void run() {
				setTextWithAction(SearchEditText.this, text);
			}
		});
	}

	/**
	 * Keeps the left icon while swapping the right one; null hides the right icon.
	 */
	private void setActionDrawableRight(Drawable rightDrawable) {
		setCompoundDrawablesWithIntrinsicBounds(searchIcon, null, rightDrawable, null);
	}

	private void setClickTolerance(int tolerance) {
		this.clickTolerance = tolerance;
	}

	private void setConsumeEvent(boolean consumeEvent) {
		this.consumeEvent = consumeEvent;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// The keyboard is toggled only when focus arrives without touch, and only when the input
		// mode is not 1.
		if (hasFocus && !v.isInTouchMode()) {
			int inputMode = KeyboardUtils.getInputMode(getContext());
			if (inputMode != 1) {
				KeyboardUtils.toggleKeyboard();
			}
		}
		// Focused and empty shows no right icon, and focused with text shows the action icon. On
		// focus loss the icon stays unless the text is blank, and the keyboard is hidden.
		if (hasFocus && getText().toString().length() == 0) {
			setActionDrawableRight(null);
		} else if (hasFocus && getText().toString().length() > 0) {
			setActionDrawableRight(actionDrawable);
		} else if (!hasFocus) {
			if (StringUtils2.isBlank(getText().toString())) {
				setActionDrawableRight(null);
			}
			KeyboardUtils.hideKeyboard(this);
		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Key handling applies only outside touch mode.
		if (v.isInTouchMode()) {
			return false;
		}
		switch (keyCode) {
		// Key 20 is consumed whether or not a view below is found.
		case 20:
			ViewGroup questionView = ValueUtils.findQuestionView(this);
			// Move focus to the next focusable view below, if any.
			if (questionView != null) {
				View nextView = FocusFinder.getInstance().findNextFocus(
						questionView, SearchEditText.this, View.FOCUS_DOWN);
				if (nextView != null) {
					nextView.requestFocus();
				}
			}
			return true;
		case 66:
			// Key 66 is handed to the shared key handler together with the screen callback.
			return KeyboardUtils.handleKeyEvent(v, event, keyHandler);
		default:
			return false;
		}
	}

	@Override
	public void onResult(String result, Bitmap image) {
	}

	@Override
	public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		// True only when the field is empty after this change.
		isEmpty = start == 0 && count == 0 && getText().toString().length() == 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the down event is checked for icon hits; every other event goes to the normal text
		// handling.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			int eventX = (int) event.getX();
			int eventY = (int) event.getY();
			Rect searchIconBounds = searchIcon != null ? searchIcon.getBounds() : null;
			Rect clearIconBounds = clearDrawable != null ? clearDrawable.getBounds() : null;
			if (clearIconBounds != null && !StringUtils2.isBlank(getText().toString())) {
				clearIconBounds = clearDrawable.getBounds();
				// Hit box for the clear icon: from the icon's width in from the right edge to the
				// right padding, widened by clickTolerance. Example: width 300, icon 40, padding
				// 10 and tolerance 5 give x from 255 to 295.
				if (eventX >= (getRight() - getLeft()) - clearIconBounds.width() - clickTolerance
						&& eventX <= (getRight() - getLeft()) - getPaddingRight() + clickTolerance
						&& eventY >= getPaddingTop() - clickTolerance
						&& eventY <= getHeight() - getPaddingBottom() + clickTolerance) {
					requestFocus();
					setText("");
					// Pending debounced reports are dropped, so no older query arrives after the
					// clear.
					messageHandler.removeMessages(1);
					if (listener != null) {
						listener.onSearchChanged(this, "");
					}
					if (consumeEvent) {
						// The event is turned into a cancel and consumed, so the text view never
						// handles this down event.
						event.setAction(MotionEvent.ACTION_CANCEL);
						return true;
					}
				}
			}
			// A scan tap needs leftActionEnabled and an x within the left icon's width, widened by
			// clickTolerance. The scanner reports back to this view.
			if (searchIconBounds != null && leftActionEnabled && eventX >= clickTolerance
					&& eventX <= searchIconBounds.width() + clickTolerance
					&& eventY >= getPaddingTop() - clickTolerance
					&& eventY <= getHeight() - getPaddingBottom() + clickTolerance) {
				BarcodeScanner.getInstance().start(this, false, "", false, (byte) 25);
				if (consumeEvent) {
					event.setAction(MotionEvent.ACTION_CANCEL);
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		// A null right drawable leaves clearDrawable unchanged, so the clear tap still knows the
		// icon size; onTouchEvent also requires non-blank text before using it.
		if (right != null) {
			clearDrawable = right;
		}
		super.setCompoundDrawables(left, top, right, bottom);
	}

	public void setSearchBarListener(SearchBarListener listener) {
		this.listener = listener;
	}
}
