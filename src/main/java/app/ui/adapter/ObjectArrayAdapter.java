/*
 * Presents an array of arbitrary objects as text. Each element is used directly when it is already
 * a CharSequence, and through toString otherwise.
 */
package app.ui.adapter;

import android.content.Context;

public class ObjectArrayAdapter<T> extends TextAdapterBase {

    /**
     * getCount and getItemText read this array, not the inherited items list.
     */
    public T[] items2;

    public ObjectArrayAdapter(Context context, T[] items, int gravity){
        super(context, gravity);
        items2 = items;
    }

    @Override
    public int getCount(){
        return items2.length;
    }

    @Override
    public CharSequence getItemText(int position){
        if(position >= 0 && position < items2.length){
            T item = items2[position];
            CharSequence itemText = (item instanceof CharSequence)
                    ? (CharSequence) item : item.toString();
            return itemText;
        }
        return null;
    }

}
