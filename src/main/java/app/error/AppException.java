/*
 * Carries an application error as a short code and a message, with an optional cause, a severity
 * byte and three optional extra values (detail, value1, value2). The overloaded constructors turn
 * an object, long or boolean into the message text, and all of them end in the seven-argument
 * constructor. Where no severity is given it is 3. getCause and toString read the public fields,
 * and every field except the final code can still be reassigned after construction.
 */
package app.error;

/**
 * Application-level exception with structured error information.
 */
public class AppException extends RuntimeException {
    public final short code;
    public Throwable cause;
    public byte severity;
    public Integer detail;
    public Long value1;
    public Long value2;

    /**
     * Every other constructor ends here. value1 and value2 stay null unless they are passed to
     * this one directly.
     */
    public AppException(short code, String message, Throwable t, byte p, Integer i, Long v1, Long v2) {
        super(message);
        this.code = code;
        cause = t;
        severity = p;
        detail = i;
        value1 = v1;
        value2 = v2;
    }

    public AppException(short code, Object obj, Throwable t, byte p) {
        // String concatenation turns a null obj into the text "null" rather than throwing.
        this(code, "" + obj, t, p, null);
    }

    public AppException(short code, long l, Throwable t, byte p) {
        // A long becomes its decimal text, so -5 gives the message "-5".
        this(code, "" + l, t, p, null);
    }

    public AppException(short code, Object obj, Throwable t, byte p, Integer i) {
        this(code, "" + obj, t, p, i, null, null);
    }

    public AppException(short code, long l, Throwable t, byte p, Integer i) {
        this(code, "" + l, t, p, i, null, null);
    }

    public AppException(short code, Object obj, Throwable t) {
        // Severity defaults to 3 when the caller gives none.
        this(code, "" + obj, t, (byte) 3);
    }

    public AppException(short code, long l, Throwable t) {
        this(code, "" + l, t, (byte) 3);
    }

    public AppException(short code, String s, byte p, Integer i) {
        // This resolves to the Object overload with a null cause, so a null s also becomes the
        // message "null".
        this(code, s, null, p, i);
    }

    public AppException(short code, Object obj, byte p, Integer i) {
        this(code, obj, null, p, i);
    }

    public AppException(short code, String s) {
        this(code, s, null, (byte) 3);
    }

    public AppException(short code, Object obj) {
        this(code, obj, null, (byte) 3);
    }

    public AppException(short code, boolean b, Throwable t, byte p) {
        this(code, "" + b, t, p, null);
    }

    @Override
    public Throwable getCause() {
        // Returns the cause field rather than the cause held by RuntimeException, so a later
        // assignment to cause changes what callers see.
        return cause;
    }

    @Override
    public final String toString() {
        // Gives the message followed by the code in parentheses: message "Disk full" with code 283
        // gives "Disk full(283)", and a null message gives "null(283)".
        return new StringBuilder("").append(getMessage()).append("(").append(code).append(")").toString();
    }
}
