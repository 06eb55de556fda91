/*
 * Single-method contract for running tasks in the background.
 */
package app.dispatch;

/**
 * Runs tasks in the background.
 */
public interface TaskScheduler {

	void schedule(Task task);
}
