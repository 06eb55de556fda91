package listener;

/**
 * TODO
 */
public interface CameraCallback {
}
