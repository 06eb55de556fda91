/*
 * The simplest controller event, wrapping one value.
 */
package app.dispatch;

/**
 * A controller event that carries one value.
 */
public class EventMessage implements ControllerEvent {

	public final Object data;

	public EventMessage(Object data) {
		this.data = data;
	}

	@Override
	public Object getData() {
		return this.data;
	}

	@Override
	public String toString() {
		// For example, null data prints "EventMessage=[null]".
		return "EventMessage=[" + this.data + "]";
	}
}
