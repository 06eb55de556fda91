/*
 * Controller event that pairs an app package name with the value to continue with.
 */
package app.dispatch;

/**
 * A controller event that names an app package to launch and carries the value to go on with.
 */
public class DispatchEvent implements ControllerEvent {

	public final String name;
	public final Object payload;

	public DispatchEvent(String name, Object payload) {
		this.name = name;
		this.payload = payload;
	}

	@Override
	public Object getData() {
		// Returns only the payload; the name is read from its field.
		return this.payload;
	}
}
