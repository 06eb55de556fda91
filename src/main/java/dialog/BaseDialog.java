/*
 * Abstract dialog base that applies a no-title theme, styles single-line text inputs and routes
 * touch and action-mode handling through EditTextUtils. When a text action mode starts, the view
 * found for it is kept in actionModeView and passed back on every touch dispatch. show wraps the
 * platform show with the shared DialogWindowUtil setup, and each focus change re-adds
 * hide-navigation and immersive-sticky flags to the decor view.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zenlaro.client.android.app.R;

import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.style.ThemeProvider;
import app.ui.util.EditTextUtils;
import app.ui.util.ViewStyles;

public abstract class BaseDialog extends Dialog {
    /**
     * Starts null and is replaced each time an action mode starts; dispatchTouchEvent reads it on
     * every touch.
     */
    public View actionModeView;

    public BaseDialog(Context context) {
        super(context, R.style.DialogThemeNoTitle);
    }

    public void styleEditText(EditText editText, final int inputType, ThemeProvider themeProvider) {
        editText.setBackground(StyleDrawables.createTextFieldStates(getContext(), themeProvider.getMetrics(), true));
        ViewStyles.applyTextStyle(editText, themeProvider.getScale());
        editText.setLines(1);
        editText.setInputType(inputType);
        editText.setSelectAllOnFocus(true);
        editText.setMinimumHeight(Dimens.buttonSize);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before normal dispatch so focus handling sees the event first; dispatch continues
        // whatever the helper does.
        EditTextUtils.handleTouchForFocus(null, this, ev, actionModeView);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        super.onActionModeStarted(mode);
        // Calls super first, then stores the view found for this mode.
        actionModeView = EditTextUtils.findActionModeView(mode, null, this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        ViewStyles.addSystemUiFlags(getWindow().getDecorView(), View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void show() {
        // setupDialog runs before super.show() and onDialogShown after it, so the window is
        // prepared before it appears.
        DialogWindowUtil.setupDialog(this);
        super.show();
        DialogWindowUtil.onDialogShown(this);
    }
}
