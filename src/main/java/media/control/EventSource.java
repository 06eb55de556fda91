package media.control;

/**
 * The screen that shows a video player and its controls.
 */
public interface EventSource {
}
