package app.dispatch;

/**
 * An event that a screen or the program hands to the controller, with the data it carries.
 */
public interface ControllerEvent {

	/**
	 * The data that goes with the event; null when it carries none.
	 */
	Object getData();
}
