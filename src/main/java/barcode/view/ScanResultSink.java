/*
 * Keeps a static, process-wide registry of scanning views and view-event listeners, and fans
 * lifecycle calls and results out to them. The started flag gates delivery. startAll and stopAll
 * flip the flag and call onStart or onStop on every view, and addView starts a late-joining view
 * at once if scanning is on. Results and pauses reach views only while the flag is set. Both lists
 * are synchronized, and each loop locks its list because iterating a synchronized list is not
 * otherwise atomic.
 */
package barcode.view;

import barcode2.BarcodeResult;
import logging.ExceptionLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Manages views showing camera and collecting scanning results. All methods are static.
 */
public class ScanResultSink {
    // List of currently active views
    public static List<FrameListener> views = Collections.synchronizedList(new ArrayList<FrameListener>());
    // Listener for events across all views
    public static List<ViewListener> listeners = Collections.synchronizedList(new ArrayList<ViewListener>());

    /**
     * When set, removeView also detaches the view from this layout.
     */
    public static DrawingFrameLayout container = null;

    public static boolean started = false;

    /**
     * Add a new scanning view
     */
    public static void addView(FrameListener newView) {
        try {
            // Adding the same view twice is ignored, so it is not started or announced a second
            // time.
            if (views.contains(newView))
                return;

            views.add(newView);
            if (started)
                newView.onStart();

            synchronized (listeners) {
                for (ViewListener listener : listeners) {
                    listener.onViewAdded(newView);
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    /**
     * Passes scan results to all views while started.
     */
    public static void dispatchResults(BarcodeResult[] list) {
        try {
            // A single catch surrounds the whole loop, so an exception from one view is logged and
            // the remaining views miss that batch.
            synchronized (views) {
                for (FrameListener view : views) {
                    if (started)
                        view.onResults(list);
                }
            }


        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    public static void dispatchPause() {
        try {

            synchronized (views) {
                for (FrameListener view : views) {
                    if (started)
                        view.onPause();
                }
            }

        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    public static void removeView(FrameListener fl) {
        try {

            // onStop runs before the view leaves the list and the layout.
            fl.onStop();
            views.remove(fl);
            if (container != null) {
                container.removeView(fl);
            }
            synchronized (listeners) {
                for (ViewListener listener : listeners) {
                    listener.onViewRemoved(fl);
                }
            }

        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    public static void startAll() {
        try {
            // The flag is set first; from then on addView starts newly added views itself.
            started = true;

            synchronized (views) {
                for (FrameListener view : views) {
                    view.onStart();
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    public static void stopAll() {
        try {


            // Clearing the flag first means later dispatchResults and dispatchPause calls no
            // longer reach any view.
            started = false;
            synchronized (views) {
                for (FrameListener view : views) {
                    view.onStop();
                }
            }
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

}
