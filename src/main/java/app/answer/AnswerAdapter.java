/*
 * Supplies list rows for a list of AnswerItem entries, turning each into one text row that shows
 * the option label, shows the item's selected flag as the row's selected state, and carries the
 * item as its tag.
 */
package app.answer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AnswerAdapter extends ArrayAdapter {
    public List<AnswerItem> items;
    public int layoutResourceId;
    public Context context;

    public AnswerAdapter(Context context, int layoutResourceId, List<AnswerItem> items) {
        super(context, layoutResourceId, 0, items);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the option label rather than the AnswerItem, so code that reads an item from
        // this adapter gets display text.
        return this.items.get(position).answer.label;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as is; a new row is inflated from layoutResourceId only when
        // none is passed in.
        if (view == null) {
            LayoutInflater inflater = ((LayoutInflater) this.context.getSystemService("layout_inflater"));
            view = inflater.inflate(this.layoutResourceId, parent, false);
        }
        AnswerItem item = this.items.get(position);
        // A row that is not a TextView is returned without text or state.
        if (item != null && (view instanceof TextView)) {
            TextView textView = (TextView)view;
            textView.setText(item.answer.label);
            textView.setSelected(item.selected);
            // The tag lets a click handler get back the AnswerItem from the row view.
            textView.setTag(item);
        }
        return view;
    }
}
