package app.io;

/**
 * TODO
 */
public interface TransferListener {
}
