package nfc.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Creates an Android view which displays a record.
 */
public interface ViewFactory {
    /**
     * Creates a View which displays the record, inflated for the given ViewGroup.
     *
     * @param activity The Activity which is viewing this record.
     * @param inflater A LayoutInflater associated with the activity.
     * @param parent The ViewGroup the view is inflated for.
     * @param index Index of the record.
     * @return A view which will be added to the parent.
     */
    public abstract View createView(Activity activity, LayoutInflater inflater, ViewGroup parent,
            int index);
}
