/*
 * Reads an object per index; getBitmap returns that same object.
 */
package accessor;

public interface ObjectReader { Object getObject(int idx);

    default Object getBitmap(int idx) { return getObject(idx); }
}
