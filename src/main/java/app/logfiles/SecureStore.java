package app.logfiles;

/**
 * Where the client's log files are kept (a LogFileManager).
 */
public interface SecureStore {
}
