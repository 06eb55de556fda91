package app.task;

/**
 * What the platform migration works with (a DbFileHandler).
 */
public interface TaskContext {
}
