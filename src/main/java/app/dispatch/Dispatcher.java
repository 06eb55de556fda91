package app.dispatch;

/**
 * Reports errors and pending backups of the stores (a StartupDelegate).
 */
public interface Dispatcher {
}
