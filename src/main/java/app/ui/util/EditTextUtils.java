/*
 * Static helpers that tie EditText fields to focus, keyboard and input-type rules.
 * handleTouchForFocus turns a tap outside the focused EditText into a DelayedFocusClear posted on
 * the host handler. moveFocusToNext walks a form's view list to the next usable field and decides
 * whether to hide the keyboard. setInputTypeForCode maps a type code and the stored input mode to
 * an input type, and its numeric branches append a DecimalInputFilter through appendFilter.
 */
package app.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.TextView;

import app.client.ClientProxy;
import app.ui.PendingHandler;
import app.ui.form.MultiInputField;
import app.util3.StringUtils2;
import lorvemex.Store;
import form.InputFormModel;
import app.core.SettingsStore;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class EditTextUtils {
    /**
     * Shared tap state written by handleTouchForFocus; it is static, so an UP is compared with the
     * latest DOWN from any view.
     */
    public static long lastTouchTime;
    public static long lastUpTime;
    public static float downX;
    public static float downY;

    /**
     * Returns a new array with the view's filters followed by the given one, so the new filter
     * runs last; the view changes only when the caller passes it to setFilters, and repeated calls
     * stack copies.
     */
    public static InputFilter[] appendFilter(TextView v, InputFilter filter) {
        InputFilter[] oldFilters = v.getFilters();
		InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
        newFilters[oldFilters.length] = filter;
        return newFilters;
    }

    public static void moveFocusToNext(View pressed, ArrayList<View> views, Object field) {
		boolean multiInput;
		byte type;
		// Becomes the position after the pressed view, or stays -1 when the pressed view is not
		// found by equals.
		int foundIndex = -1;
		int nextIndex = -1;
		int size = views.size();
		int i = 0;
		while (true) {
			if (i < size) {
				if (views.get(i).equals(pressed)) {
					foundIndex = i + 1;
					break;
				}
				i++;
			} else {
				break;
			}
		}
		if (foundIndex != -1) {
			if (foundIndex < size) {
				// field must index its types in the same order as views.
				while (foundIndex < size) {
					View view = views.get(foundIndex);
					// For InputFormModel the isProtected result serves as the multi-input flag;
					// other field types give type 0 and no multi-input.
					if (field instanceof Store) {
						type = ((Store) field).getInputType(foundIndex);
						multiInput = ((Store) field).isMultiInput(foundIndex);
					} else if (field instanceof InputFormModel) {
						type = ((InputFormModel) field).getValueType(foundIndex);
						multiInput = ((InputFormModel) field).isProtected(foundIndex);
					} else {
						type = 0;
						multiInput = false;
					}
					// A view qualifies if it is focusable and its type is not 20, or if it is a
					// MultiInputField flagged multi-input. For example, with views [a, b, c] and a
					// pressed, b is tried first, then c.
					if ((view.isFocusable() && type != 20) || (multiInput && (view instanceof MultiInputField))) {
						nextIndex = foundIndex;
						// A MultiInputField is focused through its first input box, so it must
						// hold at least one.
						if (view instanceof MultiInputField) {
							((MultiInputField) view).getInputBoxes().get(0).requestFocus();
							break;
						}
						view.requestFocus();
						break;
					}
					foundIndex++;
				}
			} else {
				// The pressed view was last; focus is cleared here and again below together with
				// the keyboard, since nextIndex stays -1.
				pressed.clearFocus();
			}
		}
		if (nextIndex != -1) {
			if (field instanceof Store) {
				type = ((Store) field).getInputType(nextIndex);
			} else if (field instanceof InputFormModel) {
				type = ((InputFormModel) field).getValueType(nextIndex);
			} else {
				type = 0;
			}
			// the keyboard stays open for these input types
			if (type != 0 && type != 1 && type != 2 && type != 3 && type != 4 && type != 5 && type != 7
					&& type != 17 && type != 21 && type != 35 && type != 23 && type != 24) {
				KeyboardUtils.hideKeyboard(pressed);
			}
			return;
		}
        pressed.clearFocus();
		KeyboardUtils.hideKeyboard(pressed);
	}

    /**
     * Looks up each menu item id in the activity, or in the dialog when activity is null, and
     * returns the first parent whose class name contains "ActionMenu", or null. An Error is logged
     * and the next item is tried.
     */
    public static View findActionModeView(ActionMode mode, Activity activity, Dialog dialog) {
        Menu menu = mode.getMenu();
        for (int idx = 0; idx < menu.size(); idx++) {
            View v = null;
            int menuId = menu.getItem(idx).getItemId();
            if (activity != null) {
                v = activity.findViewById(menuId);
            } else if (dialog != null) {
                v = dialog.findViewById(menuId);
            }
            if (v != null) {
                try {
                    ViewParent vp = v.getParent();
                    if (vp.getClass().getSimpleName().contains("ActionMenu")) {
                        return (View) vp;
                    }
                } catch (Error e) {
                    Log.e("EditTextUtils", Log.getStackTraceString(e));
                }
            }
        }
        return null;
    }

    /**
     * Expects every touch event of the view: ACTION_DOWN records time and position, ACTION_UP
     * decides whether to clear focus, and other actions are ignored.
     */
    public static void handleTouchForFocus(Activity activity, Dialog dialog, MotionEvent event, View view) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN /* 0 */:
                lastTouchTime = System.currentTimeMillis();
                downX = event.getX();
                downY = event.getY();
                return;
            case MotionEvent.ACTION_UP /* 1 */:
                // An UP within 500 ms of the last handled UP is ignored and does not update
                // lastUpTime.
                if (System.currentTimeMillis() - lastUpTime > 500) {
                    lastUpTime = System.currentTimeMillis();
                    Log.i("touch", "MotionEvent.ACTION_UP lastTouTime = " + lastTouchTime);
                    float upX = event.getX();
                    float upY = event.getY();
                    float deltaX = downX - upX;
                    float deltaY = downY - upY;
                    // a short tap without noticeable movement
                    boolean isClick = !(Math.abs(deltaX) > 15.0f) && !(Math.abs(deltaY) > 15.0f) && System.currentTimeMillis() - lastTouchTime <= 300;
                    // Example: DOWN at (100, 100) and UP at (110, 104) 200 ms later give deltas
                    // -10 and -4, both within 15, in under 300 ms, so it is a click.
                    if (isClick) {
                        boolean isPointInsideView = false;
                        if (view != null) {
                            float rawX = event.getRawX();
                            float rawY = event.getRawY();
                            try {
                                int[] viewLocation = new int[2];
                                view.getLocationOnScreen(viewLocation);
                                int left = viewLocation[0];
                                int top = viewLocation[1];
                                // Strict bounds put a point on the view's edge outside; a null
                                // view counts as outside.
                                isPointInsideView = rawX > left && rawX < left + view.getWidth() && rawY > top && rawY < top + view.getHeight();
                            } catch (Exception e) {
                                Log.i("EditTextUtils", "Exception in isPointInsideView " + e.toString());
                                isPointInsideView = false;
                            }
                        }
                        View focusedView = null;
                        if (activity != null) {
                            focusedView = activity.getCurrentFocus();
                        } else if (dialog != null) {
                            focusedView = dialog.getCurrentFocus();
                        }
                        if (focusedView != null && (focusedView instanceof EditText)) {
                            if (!isPointInsideView) {
                                int[] location = new int[2];
                                focusedView.getLocationOnScreen(location);
                                float eventX = event.getRawX() - ((float) location[0]);
                                float eventY = event.getRawY() - ((float) location[1]);
                                // Only a tap outside both the given view and the focused field's
                                // screen bounds goes on.
                                if (event.getAction() == 1 && (eventX < 0.0f || eventX > ((float) (focusedView.getRight() - focusedView.getLeft())) || eventY < 0.0f || eventY > ((float) (focusedView.getBottom() - focusedView.getTop())))) {
                                    if (focusedView.getOnFocusChangeListener() != null) {
                                        PendingHandler handler = ClientProxy.getInstance().host.handler;
                                        // The flag is checked again when DelayedFocusClear runs
                                        // 300 ms later, so enabling the handler in between cancels
                                        // the clear.
                                        if (!handler.enabled) {
                                            handler.postDelayed(new DelayedFocusClear(handler, activity, dialog, focusedView), 300);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * Negative selection bounds, as with no selection, are clamped to 0, and min/max handle a
     * backward selection.
     */
    public static void insertText(String str, EditText editText) {
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end), str, 0, str.length());
        try {
            // The caret is placed one past the old start; an out-of-range position is swallowed.
            editText.setSelection(start + 1);
        } catch (IndexOutOfBoundsException e) {
        }
    }

    /**
     * Reads the input mode from the SettingsStore preferences under key "4" (default 0), the value
     * KeyboardUtils.getInputMode reads. Mode 1 gives every branch raw input type 0 and selectable
     * text; mode 2 does so only for codes 2, 35, 5 and the default.
     */
    public static void setInputTypeForCode(EditText editText, byte type) {
        int inputMode = editText.getContext().getSharedPreferences(SettingsStore.class.getSimpleName(), 0)
                .getInt(String.valueOf(4), 0);
        switch (type) {
            case 1:
                editText.setInputType(33);
                if (inputMode == 1) {
                    editText.setTextIsSelectable(true);
                    editText.setRawInputType(0);
                }
                break;
            case 2:
            case 35:
                setIntegerInputType(editText);
                if (inputMode == 2 || inputMode == 1) {
                    editText.setTextIsSelectable(true);
                    editText.setRawInputType(0);
                }
                break;
            case 3:
                editText.setInputType(3);
                if (inputMode == 1) {
                    editText.setTextIsSelectable(true);
                    editText.setRawInputType(0);
                }
                break;
            case 4:
                editText.setInputType(17);
                if (inputMode == 1) {
                    editText.setTextIsSelectable(true);
                    editText.setRawInputType(0);
                }
                break;
            case 5:
                // In modes 1 and 2, code 5 never calls setDecimalInputType, so it gets no
                // DecimalInputFilter.
                if (inputMode != 2 && inputMode != 1) {
                    setDecimalInputType(editText);
                } else {
                    editText.setTextIsSelectable(true);
                    editText.setRawInputType(0);
                }
                break;
            case 7:
                editText.setInputType(129);
                if (inputMode == 1) {
                    editText.setTextIsSelectable(true);
                    editText.setRawInputType(0);
                    editText.setTransformationMethod(new PasswordTransformationMethod());
                }
                break;
            default:
                editText.setInputType(1);
                if (inputMode == 1 || inputMode == 2) {
                    editText.setTextIsSelectable(true);
                    editText.setRawInputType(0);
                }
                break;
        }
    }

    public static void setDecimalInputType(EditText str) {
        Character decimalSeparator = Character.valueOf('.');
        // The separator comes from the default locale's DecimalFormat, else '.'; with ',' as
        // separator a typed '.' is stored as ','.
        NumberFormat format = NumberFormat.getInstance();
        if (format instanceof DecimalFormat) {
            decimalSeparator = Character.valueOf(((DecimalFormat) format).getDecimalFormatSymbols().getDecimalSeparator());
		}
        str.setInputType(12291);
		str.setRawInputType(12291);
		// The pattern is non-empty, so the filter is always appended; it admits digits, '-', ','
		// and '.' in any order.
		String str2 = "^([\\d\\-\\,\\.])*$";
		if (!StringUtils2.isEmpty(str2)) {
            DecimalInputFilter inputFilter = new DecimalInputFilter(decimalSeparator, str2);
            str.setFilters(appendFilter(str, inputFilter));
        }
	}

    public static void setIntegerInputType(EditText str) {
        str.setInputType(4099);
		str.setRawInputType(4099);
		String str2 = "^([\\d\\-\\,\\.])*$";
		if (!StringUtils2.isEmpty(str2)) {
			// With no separator, ',' and '.' pass through as typed.
			DecimalInputFilter inputFilter = new DecimalInputFilter(null, str2);
			str.setFilters(appendFilter(str, inputFilter));
		}
	}
}
