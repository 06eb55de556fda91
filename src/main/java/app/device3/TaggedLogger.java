/*
 * Writes messages to the Android log under a tag. Unless the logger is disabled, it also forwards
 * each message to every non-null entry of a shared static logger array, using a per-thread flag so
 * that forwarded calls don't forward again.
 */
package app.device3;

import android.util.Log;

/**
 * Simple Android logger
 */
public class TaggedLogger implements EmptyMarker {

    /**
     * The array is read once per call into a local. Every non-null entry must be a TaggedLogger,
     * or the cast in println fails.
     */
    public static volatile EmptyMarker[] loggers = new EmptyMarker[0];

    private static final ThreadLocal<Boolean> FORWARDING = new ThreadLocal<Boolean>();

    public final String tag;
    public final boolean enabled;

    public TaggedLogger(String tag) {
        this.tag = tag;
        this.enabled = true;
    }

    public void logError(String text) {
        println(Log.ERROR, tag, text, null);
    }

    public void logThrowable(Throwable throwable) {
        String message = throwable.getMessage();
        // A throwable without a message logs the fixed text "empty message" plus its stack trace.
        println(Log.ERROR, tag, message == null ? "empty message" : message, throwable);
    }

    public void println(int priority, String tag, String msg, Throwable tr) {
        if (!enabled) {
            return;
        }

        Log.println(priority, tag, msg + (tr == null ? "" : "\n" + Log.getStackTraceString(tr)));

        // forward the original message to the registered loggers
        EmptyMarker[] actualLoggers = loggers;
        if (actualLoggers.length > 0 && FORWARDING.get() == null) {
            // While this flag is set, a registered logger's own println still logs but skips this
            // loop, which stops recursion if a logger is in the array.
            FORWARDING.set(Boolean.TRUE);
            try {
                for (EmptyMarker logger : actualLoggers) {
                    if (logger != null) {
                        ((TaggedLogger) logger).println(priority, tag, msg, tr);
                    }
                }
            } finally {
                // Cleared in finally, so a logger that throws doesn't leave the thread unable to
                // forward later messages.
                FORWARDING.remove();
            }
        }
    }

    public TaggedLogger(String tag, boolean enabled) {
        this.tag = tag;
        this.enabled = enabled;
    }
}
