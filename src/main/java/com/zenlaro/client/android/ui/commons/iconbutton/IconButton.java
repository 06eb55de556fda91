/*
 * Defines a compound button that carries a ButtonType, hides the soft keyboard before each click
 * and forwards clicks to an IconButtonClickListener.
 */
package com.zenlaro.client.android.ui.commons.iconbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import app.ui.util.KeyboardUtils;

public class IconButton
    extends ZenlaroCompoundButton {

  public ButtonType type;

  public IconButton(final Context context, ButtonType type, final IconButtonClickListener listener) {
    super(context);
    this.type = type;
    // A NONE button keeps its default focus settings and gets no click listener; any other type
    // becomes focusable by keys but not by touch.
    if (!type.equals(ButtonType.NONE)) {
      setFocusable(true);
      setFocusableInTouchMode(false);
      setOnIconButtonClickListener(listener);
    }
  }

  public IconButton(Context context, AttributeSet attrs) {
    // This constructor leaves type null until setType is called.
    super(context, attrs);
  }

  public ButtonType getType() {
    return type;
  }

  @Override
  public boolean performClick() {
    // Hide the soft keyboard before the click is handled.
    KeyboardUtils.hideKeyboard(this);

    // The keyboard is hidden before super runs, so it is gone before any click listener is called.
    return super.performClick();
  }

  public void setOnIconButtonClickListener(final IconButtonClickListener listener) {
    setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // If the listener is null, the click is ignored.
        if (listener != null) listener.onIconButtonClick(IconButton.this);
      }
    });
  }

  public void setType(ButtonType type) {
    this.type = type;
  }

  public interface IconButtonClickListener {
    void onIconButtonClick(IconButton btn);
  }

  public enum ButtonType {
    QUICKLAUNCH, SWITCHVIEW, THREEDOT, ACTIONMENUITEM, ACTION, MENU, SIDEBAR, NONE
  }
}
