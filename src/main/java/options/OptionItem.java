/*
 * A single immutable value with three uses: a choice of an answer, a time picker cell, or a
 * settings entry. Each use has a public constructor that funnels into one private constructor.
 * Fields that a use does not need get null, false, -1 or 0. Some values are also exposed under
 * alias fields that always equal the main field.
 */
package options;

import app.model4.Sortable;

/**
 * One option: a choice of an answer (its key, the text shown for it, its value, whether it is
 * chosen and can be chosen), a time picker cell, or an entry of the settings screen. Choices sort
 * by their text, or by their key when the answer sorts its items by key.
 */
public class OptionItem implements Sortable {

    /** The key of the choice, which the answer takes when it is chosen; also named code and clientKey. */
    public final String key;
    public final String code;
    public final String clientKey;

    /** The text shown for the choice; also named text. */
    public final String label;
    public final String text;

    public final String value;

    /** Chosen by the answer's current value; also named preselected. */
    public final boolean selected;
    public final boolean preselected;

    public final boolean enabled;

    public final boolean sortByKey;

    /** Settings entry: its id, title key, type, property key, default value and possible values. */
    public final int id;
    public final String titleKey;
    public final int type;
    public final String propertyKey;
    public final Object defaultValue;
    public final Object[] options;

    /**
     * A choice of an answer. Its settings fields are -1, null and 0.
     */
    public OptionItem(String key, String label, String value, boolean selected, boolean enabled, boolean sortByKey) {
        this(key, label, value, selected, enabled, sortByKey, -1, null, 0, null, null, null);
    }

    /** A time picker cell showing label, set to hour:minute. */
    public OptionItem(String label, boolean enabled, int hour, int minute) {
        // The time is formatted as zero-padded hour:minute, so hour 9 and minute 5 give "09:05".
        // The cell has no key, is never selected, and sorts by label.
        this(null, label, (hour < 10 ? "0" : "") + hour + (minute < 10 ? ":0" : ":") + minute, false, enabled, false);
    }

    public OptionItem(int id, String titleKey, int type, String propertyKey, Object defaultValue,
                      Object[] options, boolean enabled) {
        // A settings entry has no key, label or value, so it sorts through the null cases in
        // compareTo.
        this(null, null, null, false, enabled, false, id, titleKey, type, propertyKey, defaultValue, options);
    }

    private OptionItem(String key, String label, String value, boolean selected, boolean enabled, boolean sortByKey, int id,
                       String titleKey, int type, String propertyKey, Object defaultValue, Object[] options) {
        this.key = key;
        this.code = key;
        this.clientKey = key;
        this.label = label;
        this.text = label;
        this.value = value;
        this.selected = selected;
        this.preselected = selected;
        this.enabled = enabled;
        this.sortByKey = sortByKey;
        this.id = id;
        this.titleKey = titleKey;
        this.type = type;
        this.propertyKey = propertyKey;
        this.defaultValue = defaultValue;
        this.options = options;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int compareTo(Object object) {
        // The field that is compared depends on this item's sortByKey. The other object must be an
        // OptionItem, or the cast throws a ClassCastException.
        final String own = sortByKey ? key : label;
        final String other = sortByKey ? ((OptionItem) object).key : ((OptionItem) object).label;
        // Null sorts before any string, and two nulls count as equal.
        if (own == null) {
            return other == null ? 0 : -1;
        }
        return other == null ? 1 : own.compareTo(other);
    }
}
