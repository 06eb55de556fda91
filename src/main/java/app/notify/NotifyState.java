/*
 * Keeps one shared NotifyState, made on the first current call with notifications enabled.
 */
package app.notify;

/**
 * Whether a push notification of a synevel is to be shown; one state for the client.
 */
public class NotifyState {

    public static NotifyState instance;

    public boolean enabled = true;

    /**
     * Synchronized, so concurrent first calls share one object.
     */
    public static synchronized NotifyState current() {
        if (instance == null) {
            instance = new NotifyState();
        }
        return instance;
    }
}
