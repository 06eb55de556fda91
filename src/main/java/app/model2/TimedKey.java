/*
 * Immutable key with a long timeout, which is the constructor's time argument.
 */
package app.model2;

public class TimedKey {

    public TimedKey(String key, long time) {
        this.key = key;
        this.timeout = time;
    }

    final public String key;
    final public long   timeout;
}
