/*
 * Lets callers ask whether the device currently has a network connection.
 */
package app.network;

/**
 * The state of the device's network connection.
 */
public interface NetworkInfo2 {

	boolean isConnected();
}
