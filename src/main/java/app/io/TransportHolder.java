package app.io;

/**
 * TODO
 */
public interface TransportHolder {
}
