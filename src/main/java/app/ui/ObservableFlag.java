/*
 * Observable boolean whose setter marks the object changed without notifying observers.
 */
package app.ui;

import java.util.Observable;

public class ObservableFlag extends Observable
{
	public boolean dirty;
	
	public ObservableFlag() {
		dirty = false;
	}

	public void setDirty(boolean d) {
		dirty = d;
		// Observers hear about the change only when notifyObservers is called elsewhere.
		setChanged();
	}
}
