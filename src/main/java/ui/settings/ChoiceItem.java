/*
 * Builds the labels of the possible values and finds the index of the current value, both once in
 * the constructor and fixed afterwards. getText returns the label at that index, or the empty
 * string when the value matched none of them.
 */
package ui.settings;

import app.render2.TypedValue2;

/**
 * A setting of the options screen whose value is one of a list of possible values. data holds
 * the setting's label, type its id.
 */
public class ChoiceItem extends TypedValue2 {
    public final Object[] possibleValues;
    /** The text shown for each possible value. */
    public final String[] displayValues;
    /** The index of the current value in possibleValues, or -1 if it is none of them. */
    public final int selectedIndex;

    /**
     * @param labels the text for each value; when null each value is shown as it is, followed by
     *               unit when one is given
     */
    public ChoiceItem(int type, String label, Object[] possibleValues, String[] labels, Object value, String unit) {
        super(type, label);
        this.possibleValues = possibleValues;
        if (labels == null) {
            // Generated labels: the values 10 and 20 with the unit "ms" become "10 ms" and "20
            // ms", and without a unit they become "10" and "20".
            labels = new String[possibleValues.length];
            for (int i = 0; i < possibleValues.length; i++) {
                labels[i] = unit == null ? String.valueOf(possibleValues[i]) : possibleValues[i] + " " + unit;
            }
        }
        this.displayValues = labels;
        int index = -1;
        // The loop stops at the first match, so with duplicate values the first index wins. Null
        // entries are skipped, so a null value never matches.
        for (int i = 0; i < possibleValues.length && index == -1; i++) {
            if (possibleValues[i] != null && possibleValues[i].equals(value)) {
                index = i;
            }
        }
        this.selectedIndex = index;
    }

    @Override
    public String getText() {
        return selectedIndex == -1 ? "" : displayValues[selectedIndex];
    }
}
