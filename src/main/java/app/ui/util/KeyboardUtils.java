/*
 * Soft-keyboard and focus helpers that reach the InputMethodManager through the host activity held
 * by ClientProxy. The input mode stored in the SettingsStore preferences under key "4", read by
 * getInputMode, decides whether showKeyboardForType shows the keyboard and whether
 * hasHardwareKeyboard reports one. Showing makes a forced request and calls toggleKeyboard when
 * the result reports the keyboard hidden. Hiding is posted to the view's queue and reapplies
 * immersive system UI flags.
 */
package app.ui.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.util.IMMResult;

import app.client.ClientProxy;
import app.screen.ScreenCallback;
import app.util2.ValueUtils;
import app.core.SettingsStore;

public class KeyboardUtils {
	/**
	 * Handles only IME_ACTION_NEXT (down) and IME_ACTION_PREVIOUS (up), returning true for both
	 * even when nothing takes focus; every other action returns false.
	 */
	public static boolean moveFocusOnEnter(View v, int actionid) {
		if (actionid == EditorInfo.IME_ACTION_NEXT
				|| actionid == EditorInfo.IME_ACTION_PREVIOUS) {
			int direction = View.FOCUS_DOWN;
			if (actionid == EditorInfo.IME_ACTION_NEXT) {
				direction = View.FOCUS_DOWN;
			} else if (actionid == EditorInfo.IME_ACTION_PREVIOUS) {
				direction = View.FOCUS_UP;
			}
			// The question container is searched first; without one, nothing moves.
			ViewGroup root = ValueUtils.findQuestionView(v);
			if (root != null) {
				View current = v;
				View next = FocusFinder.getInstance().findNextFocus(root, current, direction);
				if (next != null
						&& (next instanceof EditText)) {
					next.requestFocus();
				} else {
					// search in screen
					ViewGroup screenRoot = ValueUtils.findAncestorWithTag(v,
							R.id.tag_synevel_screen_view);
					if (screenRoot != null) {
						// Steps through focusable views in the screen container until an EditText
						// or null turns up, skipping other views.
						while (!(next instanceof EditText)) {
							next = FocusFinder.getInstance().findNextFocus(screenRoot, current, direction);
							if (next == null) {
								break;
							}
							current = next;
						}
						if (next != null && next.isFocusable()) {
							next.requestFocus();
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Forces the software keyboard onto the given view and toggles it if it
	 * stayed hidden.
	 */
	public static final void showKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) ClientProxy.getInstance()
				.host.getSystemService(Context.INPUT_METHOD_SERVICE);
		IMMResult immResult = new IMMResult();
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED, immResult);
		switch (immResult.getResult()) {
		case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
		case InputMethodManager.RESULT_HIDDEN:
			toggleKeyboard();
			break;
		}
	}

	/**
	 * Shows the software keyboard unless the current input mode rules it out
	 * for the given input type.
     */
	public static final void showKeyboardForType(View v, byte type) {
			// Unlisted codes return without showing the keyboard. Mode 2 suppresses every listed
			// code; mode 1 suppresses only 2, 5, 21, 24 and 35, so code 3 shows in mode 1 but code
			// 5 does not.
			switch (type) {
				case 0: case 1: {
					int currMode = getInputMode(ClientProxy.getInstance()
							.host);
					if (currMode == 2) {
						return;
					}
					break;
				}
				case 2: {
					int inputMode = getInputMode(ClientProxy.getInstance()
							.host);
					if (inputMode == 1 || inputMode == 2) {
						return;
					}
					break;
				}
				case 21:
				case 24: {
					int inputMode = getInputMode(ClientProxy.getInstance()
							.host);
					if (inputMode == 1 || inputMode == 2) {
						return;
					}
					break;
				}
				case 3: case 4: case 7:{
					int currMode = getInputMode(ClientProxy.getInstance()
							.host);
					if (currMode == 2) {
						return;
					}
					break;
				}
				case 5:
				case 35: {
					int currMode = getInputMode(ClientProxy.getInstance()
							.host);
					if (currMode == 1 || currMode == 2) {
						return;
					}
					break;
				}
				case 23: {
					int currMode = getInputMode(ClientProxy.getInstance()
							.host);
					if (currMode == 2) {
						return;
					}
					break;
				}
				default:
					return;
			}

		InputMethodManager imm = (InputMethodManager) ClientProxy.getInstance()
				.host.getSystemService(Context.INPUT_METHOD_SERVICE);
		IMMResult immResult = new IMMResult();
		imm.showSoftInput(v, InputMethodManager.SHOW_FORCED, immResult);
		switch (immResult.getResult()) {
			case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
			case InputMethodManager.RESULT_HIDDEN:
				toggleKeyboard();
				break;
		}
	}

	/**
	 * Returns 0 when the setting was never stored.
	 */
	public static int getInputMode(Context sContext) {
		SharedPreferences settings = sContext.getSharedPreferences(
				SettingsStore.class.getSimpleName(), 0);
        return settings.getInt(String.valueOf(4), 0);
	}

	/**
	 * Any key's ACTION_UP runs the callback and is consumed when a callback is set; ACTION_DOWN
	 * and a null view are never consumed.
	 */
	public static boolean handleKeyEvent(View v, KeyEvent event,
			ScreenCallback callback) {
		if (v == null) {
			return false;
		}
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			break;
		case KeyEvent.ACTION_UP:
			if (callback != null) {
				callback.onAction();
				return true;
			}
			break;
		default:
			break;
		}
		return false;
	}

	public static final void hideCurrentKeyboard() {
		View v = ClientProxy.getInstance().host.getCurrentFocus();
		if (v != null) {
			hideKeyboard(v);
		}
	}

	/**
	 * Attempts to hide the keyboard that is visible, if any
	 */
	public static final void hideKeyboard(final View v) {
		final InputMethodManager imm = (InputMethodManager) ClientProxy.getInstance()
				.host.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Skipped when the input method is not active or v is null; posting defers reading the
		// window token until it runs.
		if (imm.isActive() && v != null) {
			v.post(new Runnable() {
				@Override
				public void run() {
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// After hiding, the immersive sticky and hide-navigation flags are added again
					// to the host's system UI view, if present.
					View v = ClientProxy.getInstance().host.systemUiView;
					if (v != null) {
						ViewStyles.addSystemUiFlags(v,
								View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
				}
			});
		}
	}

	/**
	 * Any non-zero input mode counts as a hardware keyboard, even if none is attached.
	 */
	public static boolean hasHardwareKeyboard(Context context) {
		return getInputMode(context) != 0
				|| context.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}

	public static final void toggleKeyboard() {
		InputMethodManager imm = (InputMethodManager) ClientProxy.getInstance()
				.host.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 1);
	}
}
