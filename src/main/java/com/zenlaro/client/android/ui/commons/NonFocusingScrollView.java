package com.zenlaro.client.android.ui.commons;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that prevents forwarding of the focus to the scrollable content by blocking calls to
 * {@link #onRequestFocusInDescendants(int, android.graphics.Rect)}.
 */
public class NonFocusingScrollView extends ScrollView
{
	public NonFocusingScrollView(Context context)
	{
		super(context);
	}

	public NonFocusingScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Returning true reports that focus was handled, so the scrollable content never receives
	 * focus when the scroll view does.
	 */
	@Override
	public boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect)
	{
		return true;
	}
}
