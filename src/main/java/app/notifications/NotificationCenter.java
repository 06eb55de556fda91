/*
 * Keeps one shared NotificationCenter, created lazily on the first getInstance call.
 */
package app.notifications;

/**
 * The one notification center of the client, made at startup.
 */
public final class NotificationCenter {

    public static NotificationCenter instance;

    private NotificationCenter() {
    }

    /**
     * Synchronized, so two threads making the first call at once still get the same object.
     */
    public static synchronized NotificationCenter getInstance() {
        if (instance == null) {
            instance = new NotificationCenter();
        }
        return instance;
    }
}
