/*
 * Composite listener that passes onFinished on to each of its entries.
 */
package app.dispatch;

import java.util.Vector;

/**
 * The startup listeners; finishing the list finishes each entry in order.
 */
public class ListenerList implements Listener {

	public final Vector<Listener> entries = new Vector<Listener>();

	@Override
	public void onFinished() {
		// The size is read on every pass, so entries added while the list is finishing are
		// finished too.
		for (int i = 0; i < this.entries.size(); i++) {
			this.entries.elementAt(i).onFinished();
		}
	}

	public void flush() {
		onFinished();
	}
}
