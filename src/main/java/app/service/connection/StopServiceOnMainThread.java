/*
 * Runnable that StopServiceTask posts to the main looper; it stops the service named by that
 * task's intent, using the task's context.
 */
package app.service.connection;

public class StopServiceOnMainThread implements Runnable {

    public final StopServiceTask task;

    public StopServiceOnMainThread(StopServiceTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.context.stopService(task.intent);
    }
}
