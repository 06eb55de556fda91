package com.github.mikephil.charting.data;

/**
 * Stand-in for MPAndroidChart's PieEntry (the library is not served; see README): one slice, its
 * value and label.
 */
public class PieEntry extends Entry {

    private final String sliceLabel;

    /**
     * Only this constructor exists here; MPAndroidChart's PieEntry has several more.
     */
    public PieEntry(float value, String label, Object data) {
        super(0f, value, data);
        this.sliceLabel = label;
    }

    public float getValue() {
        return getY();
    }

    public String getLabel() {
        return sliceLabel;
    }
}
