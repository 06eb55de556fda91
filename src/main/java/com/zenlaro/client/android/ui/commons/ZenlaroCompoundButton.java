package com.zenlaro.client.android.ui.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import app.ui2.StyleDrawables;

/**
 * Simple version of a CompoundButton that applies a appropriate background based on the Bitmaps passed
 * to it. If the bitmaps are null, the pseudo-button is disabled.
 */
public class ZenlaroCompoundButton extends CompoundButton
{
	public ZenlaroCompoundButton(Context context)
	{
		super(context);
	}

	public ZenlaroCompoundButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Both bitmaps are needed to build the checked/unchecked state background; if either is null
	 * the button is disabled and keeps its old background.
	 */
	public void setBackgroundBitmaps(Bitmap unchecked, Bitmap checked)
	{
		if(unchecked != null && checked != null)
			setBackground(StyleDrawables.createBitmapStates(unchecked, checked));
		else
			setEnabled(false);
	}

	/**
	 * Hiding uses INVISIBLE rather than GONE, so the button still takes its layout space.
	 */
	public void setVisibility(boolean visible)
	{
		setVisibility((visible) ? VISIBLE : INVISIBLE);
	}
}
