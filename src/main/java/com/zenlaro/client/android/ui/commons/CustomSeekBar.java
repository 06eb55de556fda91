/*
 * SeekBar that keeps each drawable handed to setThumb in a public field, after passing it to the
 * superclass, and returns that field from getSeekBarThumb.
 */
package com.zenlaro.client.android.ui.commons;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {
    public Drawable thumb;

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Drawable getSeekBarThumb() {
        return thumb;
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        this.thumb = thumb;
    }
}
