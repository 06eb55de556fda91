/*
 * Supplies display text for each integer from start to end inclusive, optionally passed through a
 * format pattern and followed by a suffix.
 */
package app.ui.adapter;

import android.content.Context;
import android.text.TextUtils;

public class IntRangeAdapter extends TextAdapterBase {

    public int start;
    public int end;
    public String format;
    public String suffix;

    public IntRangeAdapter(Context context, int start, int end, String format, String suffix, int gravity){
        super(context, gravity);
        this.start = start;
        this.end = end;
        this.format = format;
        this.suffix = suffix;
    }

    @Override
    public int getCount(){
        // The range is inclusive, so start 1 and end 12 give 12 items.
        return end - start + 1;
    }

    @Override
    public CharSequence getItemText(int position){
        if(position >= 0 && position < getCount()){
            int val = start + position;
            // With format "%02d" and start 0, position 5 yields "05". An empty or null format
            // gives plain decimal text, and a suffix " h" would turn that into "05 h".
            String itemStr = TextUtils.isEmpty(format) ? Integer.toString(val) : String.format(format, val);

            if(!TextUtils.isEmpty(suffix)){
                StringBuilder b = new StringBuilder(itemStr);
                b.append(suffix);
                return b.toString();
            }
            return itemStr;
        }
        // Positions outside 0 to count-1 give null.
        return null;
    }

}
