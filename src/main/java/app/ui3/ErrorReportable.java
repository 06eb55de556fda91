package app.ui3;

/**
 * Implemented by inputs that can report an error and its message.
 */
public interface ErrorReportable {

    /** True when the input's value passes its checks. */
    boolean isValid();

    String getErrorText();
}
