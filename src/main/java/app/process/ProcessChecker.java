/*
 * Answers whether this app has a running task, by scanning ActivityManager.getAppTasks.
 */
package app.process;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Whether the client is running: one of its tasks is running (its id is not -1).
 */
public final class ProcessChecker {

    private ProcessChecker() {
    }

    public static boolean isAppRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // No activity manager, or no task list, counts as not running.
        if (manager == null) {
            return false;
        }
        List<ActivityManager.AppTask> tasks = manager.getAppTasks();
        if (tasks == null) {
            return false;
        }
        for (ActivityManager.AppTask task : tasks) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            // The first task that has info and an id other than -1 answers true; an empty list
            // gives false.
            if (info != null && info.id != -1) {
                return true;
            }
        }
        return false;
    }
}
