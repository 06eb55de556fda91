/*
 * Shows a button as a table cell, optionally with an inline icon, and passes clicks to a row
 * listener and a value listener. applyStyle sets padding, text, icon, style and focusability from
 * editable; the constructor also runs it, and it can be called again to restyle the button. Every
 * click hides the keyboard and notifies the row listener, while the value listener is called only
 * for editable buttons.
 */
package ui.tablefield;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zenlaro.client.android.ui.commons.ZenlaroCompoundButton;

import app.style.Point2;
import app.ui.util.KeyboardUtils;
import app.ui.util.ViewStyles;
import app.ui2.Dimens;
import app.ui2.StyleDrawables;
import app.ui2.TextMetrics;
import app.ui3.ChoiceListener;
import app.table3.RowActionListener;
import config.AnswerTypes;

public class ImageTextButton extends ZenlaroCompoundButton implements View.OnClickListener, View.OnKeyListener {
  public ChoiceListener valueChangeListener;
  public RowActionListener tableFieldSelectListener;
  public boolean editable;

  public ImageTextButton(Context context, Bitmap bitmap, byte shape, int[] stateColors, Point2 props,
                         byte rendering, String content, boolean editable, int textStyle,
                         String options, boolean rtl) {
    super(context);
    this.editable = editable;
    // The state background is built only here; later applyStyle calls leave it as it is, even if
    // editable changes.
    setBackground(StyleDrawables.createShapeStates(shape, stateColors, editable));
    setOnClickListener(this);
    // Not focusable in touch mode, so the first tap counts as a click rather than a focus change.
    setFocusableInTouchMode(false);
    setOnKeyListener(this);
    applyStyle(bitmap, shape, stateColors, props, rendering, content, editable, textStyle, options, rtl);
  }

  public void applyStyle(Bitmap bitmap, byte shape, int[] stateColors, Point2 props,
                         byte rendering, String content, boolean editable, int textStyle,
                         String options, boolean rtl) {
    this.editable = editable;

    // With a bitmap, the second and fourth padding values are halved and the icon is drawn inline
    // with the text through textWithIcon.
    if (bitmap != null) {
      setPadding(Dimens.listPaddingStart, Dimens.listPaddingEnd / 2, Dimens.listPaddingTop, Dimens.listPaddingBottom / 2);
      setText(AnswerTypes.textWithIcon(content, ViewStyles.createBitmapDrawable(bitmap, editable), this));
    } else {
      setPadding(Dimens.listPaddingStart, Dimens.listPaddingEnd, Dimens.listPaddingTop, Dimens.listPaddingBottom);
      setText(content);
    }

    setMinimumHeight(TextMetrics.bodyLineHeight);

    ViewStyles.applyButtonStyle(this, shape, stateColors, props, rendering, editable, textStyle);

    // Focusability follows editable, so a read-only button cannot take focus.
    setFocusable(editable);
    setCursorVisible(editable);

  }

  @Override
  public void onClick(View view) {
    KeyboardUtils.hideKeyboard(view);

    if (tableFieldSelectListener != null) {
      tableFieldSelectListener.onViewToggled(this, false);
    }

    // The value listener runs only for an editable Button view and receives null as the value.
    if (view != null && view instanceof Button && editable) {
      if (valueChangeListener != null) {
        valueChangeListener.onChoiceSelected(view, null);
      }
    }
  }

  @Override
  public void setId(int id) {
    super.setId(id);
  }

  public void setTableFieldSelectListener(RowActionListener tableFieldSelectListener) {
    this.tableFieldSelectListener = tableFieldSelectListener;
  }

  public void setValueChangeListener(ChoiceListener valueChangeListener) {
    this.valueChangeListener = valueChangeListener;
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Returns false for every key, so default key handling always applies.
    return false;
  }
}
