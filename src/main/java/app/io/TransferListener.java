package app.io;

/**
 * Is told how a transfer to or from the server goes.
 */
public interface TransferListener {
}
