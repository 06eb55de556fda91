package barcode.view;

/**
 * Listener for views.
 */
public interface ViewListener {
    // Called when scanning view is added.
    void onViewAdded(FrameListener view);

    // Called when scanning view is removed.
    void onViewRemoved(FrameListener view);

    // Called when a view reports that it is ready.
    void onViewReady();
}
