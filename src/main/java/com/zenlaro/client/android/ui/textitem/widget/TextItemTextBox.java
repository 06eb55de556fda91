/*
 * An EditText that reports its text without any valid or invalid look. It tells
 * valueChangeListener4 on focus loss, and while focused when notifyOnFocus is set. It tells
 * inputErrorCallback whenever the text is non-empty, and on a scan callback writes the value in
 * and selects it.
 */
package com.zenlaro.client.android.ui.textitem.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import app.style.ValueProvider;
import app.ui.util.KeyboardUtils;
import app.ui3.ChoiceListener;
import app.util3.StringUtils2;

import barcode.scanner.ScanCallback;

import com.zenlaro.client.android.app.R;
import com.zenlaro.client.android.ui.commons.edittext.ValidatedEditText;

public class TextItemTextBox extends ValidatedEditText implements ScanCallback
{
	public boolean		consumeEvent			= false;
	public int			clickTolerance			= 5;
	public byte			actionType				= 0;
	/**
	 * Caret position recorded by beforeTextChanged just before each edit.
	 */
	public int			selectionStart;

	public boolean  notifyOnFocus = false;

	public Drawable leftDrawable, rightDrawable;
	/**
	 * setValueChangeListener stores the listener here instead of in the inherited field.
	 */
	public ChoiceListener valueChangeListener4;
	public ValueProvider fieldConfig;

	public TextItemTextBox(Context context)
	{
		super(context);
	}

	public TextItemTextBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public void focusInput()
	{
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				requestFocus();
				KeyboardUtils.showKeyboardForType(TextItemTextBox.this, (byte) 0);
			}
		}, 200);
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
	{
		selectionStart = getSelectionStart();
	}
	
	@Override
	public void onResult(String rawValue, Bitmap photo)
	{
	}
	
	@Override
	public void clearDrawables()
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				setCompoundDrawables(null, null, null, null);
			}
		});
	}

	@Override
	public void validate2(boolean isFocusChange)
	{
		if(valueChangeListener4 != null && !isFocusChange && hasFocus() && notifyOnFocus)
		{
			valueChangeListener4.onChoiceSelected(this, getText().toString());
		}
		
		if(!StringUtils2.isEmpty(getText().toString()))
		{
			Integer tag = (Integer) getTag(R.id.tag_view_index);
			if(tag != null)
			{
				inputErrorCallback.onTabSelected(tag);
			}
		}
	}
	
	@Override
	public void onError(final String interpretedValue)
	{
		setText(interpretedValue);
		selectAll();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		super.onFocusChange(v, hasFocus);

		if (!hasFocus && valueChangeListener4 != null)
		{
			setSelection(0);
			valueChangeListener4.onChoiceSelected(TextItemTextBox.this, getText().toString());
		}
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom)
	{
		if (right != null)
		{
			this.rightDrawable = right;

			// Calculate size
			int w = rightDrawable.getIntrinsicWidth();
			int h = rightDrawable.getIntrinsicHeight();

			if (w > 0 && h > 0)
			{
				rightDrawable.setBounds(0, 0, w - 1, h - 1);
			}
		}

		super.setCompoundDrawables(left, top, right, bottom);
	}

	public void setConsumeEvent(boolean consume)
	{
		this.consumeEvent = consume;
	}

	@Override
	public void setValueChangeListener(ChoiceListener valueChangeListener)
	{
		this.valueChangeListener4 = valueChangeListener;
	}
}
