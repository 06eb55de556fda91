/*
 * Shared platform services: one executor exposed under two types, wall-clock time in three forms,
 * and a fixed code for responses that are not tracked.
 */
package app.dispatch;

import java.util.Date;

/**
 * The platform's services that the whole client shares: the clock, the task executor that runs
 * delayed events and background tasks, and the answer to responses that nobody waits for.
 */
public class AppConfig {

	public final TaskExecutor executor = new TaskExecutor();
	/**
	 * The same executor object under the TaskScheduler type, so both fields submit work to one
	 * pool.
	 */
	public final TaskScheduler platformOptions = this.executor;

	public TaskExecutor getExecutor() {
		return this.executor;
	}

	/**
	 * What EventProcessor.dispatchEvent returns for a response to a request that is not tracked:
	 * 0, ignored.
	 */
	public int getDroppedResponseErrorCode() {
		return 0;
	}

	public long currentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Returns the same milliseconds as currentTime.
	 */
	public long getTime() {
		return System.currentTimeMillis();
	}

	public Date now() {
		return new Date();
	}
}
