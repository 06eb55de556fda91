package app.io;

/**
 * The connection that carries the client's requests to the server.
 */
public interface TransportHolder {
}
