package app.dispatch;

/**
 * A task that a TaskScheduler runs until it stops itself.
 */
public interface BackgroundTask extends Task {
}
