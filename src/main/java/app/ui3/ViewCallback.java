/*
 * Callbacks receiving a View when it is attached, detached or updated.
 */
package app.ui3;

import android.view.View;

public interface ViewCallback {
    void onViewAttached(View view);

    void onViewDetached(View view);

    void onViewUpdated(View view);
}
