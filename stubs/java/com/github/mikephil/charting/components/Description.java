package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart's Description (the library is not served; see README): a text drawn
 * in the chart's lower right corner while enabled.
 */
public class Description extends ComponentBase {

    /**
     * Starts empty in this stub, while the library's Description starts with the text "Description
     * Label".
     */
    private String mText = "";

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
