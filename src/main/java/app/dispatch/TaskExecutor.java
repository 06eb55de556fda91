/*
 * Scheduler backed by a cached pool of daemon threads named "TaskExecutor".
 */
package app.dispatch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs each submitted task on a pooled daemon thread.
 */
public class TaskExecutor implements TaskScheduler {

	/**
	 * Idle threads are reused and new ones are created when all are busy; being daemons, the
	 * threads do not keep the process alive.
	 */
	public final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "TaskExecutor");
			thread.setDaemon(true);
			return thread;
		}
	});

	public void submit(final Task task) {
		this.pool.execute(new Runnable() {
			@Override
			public void run() {
				task.run();
			}
		});
	}

	@Override
	public void schedule(Task task) {
		submit(task);
	}
}
