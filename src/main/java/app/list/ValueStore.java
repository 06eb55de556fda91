/*
 * Holds raw byte arrays under string keys and turns them into display text, icons or status lists
 * on request. The date, time and duration readers go through decodeValue, then parse and format
 * with DateParser in the default time zone. A value that does not parse gives "" rather than an
 * error. The CustomizationManager supplies custom icons and the option count and index.
 */
package app.list;

import app.callback.Callback;
import app.choice.ChoiceList;
import app.customization.CustomizationManager;
import app.imagecodec.DateParser;
import app.util3.StringUtils2;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Storage for values of Movelets, decoding and formatting.
 *
 */
public class ValueStore {
    public final Hashtable values = new Hashtable();
    public final CustomizationManager context;
    public final Callback source;

    public ValueStore(final CustomizationManager context, final Callback source) {
        this.context = context;
        this.source = source;
    }

    public String formatDate(final String key) {
        final String value = decodeValue(key);
        // A missing or non-date value gives "" instead of a formatted date.
        if (DateParser.isDate(value)) {
            final String format = DateParser.formatDate(DateParser.parseDate(value, true), TimeZone.getDefault(), true);
            return format;
        }
        return "";
    }

    public String formatTime(final String key) {
        final String value = decodeValue(key);
        if (DateParser.isTime(value)) {
            final String format = DateParser.formatTime(DateParser.parseTime(value, true), TimeZone.getDefault(), true);
            return format;
        }
        return "";
    }

    public Object getItem(final String key) throws Exception {
        final byte[] value = (byte[]) values.get(key);
        if ((value != null) && (value.length > 0)) {
            // The value is stored as the decimal text of a byte, so "5" becomes 5 and looks up
            // icon 233. Non-numeric or out-of-range text throws NumberFormatException, which the
            // method lets through.
            final int icon = Byte.valueOf(StringUtils2.decode(value)).byteValue();
            // 127 returns null without any icon lookup.
            if (icon == 127) {
                return null;
            }
            return context.getCustomIcon((short) (icon + 228));
        } else {
            // A missing or empty array also gives null.
            return null;
        }
    }

    public ChoiceList getStatus(final String key) {
        // The background and text colours come from the theme, not from the stored value.
        final String first = decodeValue(key);
        final int count = context.customOptions.getCount();
        final int index = context.customOptions.getIndex();
        return new ChoiceList(first, true, count, index);
    }

    public String formatDuration(final String key) {
        final String value = decodeValue(key);
        if (DateParser.isDuration(value)) {
            final String format = DateParser.formatDuration(DateParser.parseDuration(value, true), TimeZone.getDefault(),
                    true);
            return format;
        }
        return "";
    }

    public String decodeValue(final String key) {
        // A null result from decode becomes "", so the format methods never pass null to
        // DateParser.
        final String value = StringUtils2.decode((byte[]) values.get(key));
        return value == null ? "" : value;
    }
}
