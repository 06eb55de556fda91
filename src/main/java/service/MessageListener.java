package service;

/**
 * Receives the messages the server sends for a screen.
 */
public interface MessageListener {
    void onMessages(String[] messages);
}
