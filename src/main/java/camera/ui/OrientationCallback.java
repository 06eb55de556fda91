package camera.ui;

/**
 * The camera screen that OrientationListener reports device turns to.
 */
public interface OrientationCallback {
    /** Turns the screen's icons upright for a display rotation (Surface.ROTATION_*). */
    void animateIconRotation(int rotation);
}
