package app.ui3;

/**
 * Implemented by inputs that can report an error and its message.
 */
public interface ErrorReportable {

    boolean hasError();

    String getErrorText();
}
