/*
 * Declares a single no-argument run method for a unit of work.
 */
package app.dispatch;

public interface Task {
	
	void run();
}
