/*
 * When run, makes the held ActionDialog its own key listener, letting that step be scheduled.
 */
package app.ui3;

public class KeyListenerBinder implements Runnable {
    public final ActionDialog target;

	public KeyListenerBinder(ActionDialog target) {
		this.target = target;
	}

	@Override
	public void run() {
		ActionDialog target = this.target;
		target.setOnKeyListener(target);
	}
}
