/*
 * Keeps its own copy of the values that can be suggested, separate from the list the adapter
 * shows, and filters that copy into the shown list. performFiltering reads values under a lock,
 * because setValues may replace them at the same time. publishResults refills the adapter and
 * holds back change notices until it has finished. adjustDropDownWidth is an empty hook that
 * subclasses may override to size the drop-down.
 */
package suggestview;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The suggestion list of an auto-suggest field. valueFilter shows the values that match the typed
 * text, ignoring case: anywhere in the value when matchMode is 0, else at its start.
 */
public class BaseSuggestAdapter extends ArrayAdapter<String> {
    public final List<String> values = new ArrayList<>();
    public byte matchMode;
    public final byte fieldStyle;
    public final Filter valueFilter = new Filter() {
        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // A null constraint becomes the empty string, which every value contains and starts
            // with, so all values are shown.
            String input = constraint == null ? "" : constraint.toString().toLowerCase();
            List<String> matches = new ArrayList<>();
            synchronized (values) {
                for (String value : values) {
                    String lower = value.toLowerCase();
                    // With input "an", mode 0 matches "Banana" and "Anna", while any other mode
                    // matches only "Anna".
                    if (matchMode == 0 ? lower.contains(input) : lower.startsWith(input)) {
                        matches.add(value);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = matches;
            results.count = matches.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void publishResults(CharSequence constraint, FilterResults results) {
            List<String> matches = (List<String>) results.values;
            // With notify-on-change off, clear and addAll do not each refresh the list; the single
            // notifyDataSetChanged at the end refreshes it once.
            setNotifyOnChange(false);
            clear();
            addAll(matches);
            adjustDropDownWidth(matches);
            notifyDataSetChanged();
        }
    };

    public BaseSuggestAdapter(Context context, int resource, List<String> objects, byte matchMode, byte fieldStyle) {
        // The adapter gets its own copy of the list, so clearing it during filtering leaves values
        // intact.
        super(context, resource, new ArrayList<>(objects));
        this.values.addAll(objects);
        this.matchMode = matchMode;
        this.fieldStyle = fieldStyle;
    }

    /** Replaces the values that are suggested, and how they match. */
    public void setValues(List<String> newValues, byte matchMode) {
        synchronized (values) {
            values.clear();
            values.addAll(newValues);
        }
        this.matchMode = matchMode;
    }

    /** Called with the shown values after each filtering, so the list can fit them. */
    public void adjustDropDownWidth(List<String> shown) {
    }

    @Override
    public Filter getFilter() {
        return valueFilter;
    }
}
