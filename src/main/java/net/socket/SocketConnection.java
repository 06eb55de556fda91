/*
 * A StreamHandle over a plain TCP socket. The caller must call connect first, and connect opens
 * the socket from the url. The stream methods and close then work on that socket. The request
 * header table is stored but is not used by the socket code.
 */
package net.socket;

import app.stream.StreamHandle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;

/**
 * A plain TCP connection to "host:port" (a "socket://" prefix is allowed).
 */
public class SocketConnection implements StreamHandle {

    public final String url;
    public final Hashtable requestHeader;
    public Socket socket;

    public SocketConnection(String url, Hashtable requestHeader) {
        this.url = url;
        this.requestHeader = requestHeader;
    }

    public void connect() throws IOException {
        String address = this.url;
        // Everything up to and including "://" is dropped, whatever the scheme is.
        int scheme = address.indexOf("://");
        if (scheme >= 0) {
            address = address.substring(scheme + 3);
        }
        // The last colon separates host from port. A result of -1 (no colon) or 0 (empty host) is
        // rejected.
        int colon = address.lastIndexOf(':');
        if (colon <= 0) {
            throw new IOException("No port in socket address: " + this.url);
        }
        try {
            this.socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        } catch (NumberFormatException e) {
            // A port that is not a number is reported as an IOException, so callers only need to
            // handle one exception type.
            throw new IOException("Invalid port in socket address: " + this.url, e);
        }
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        // Valid only after connect has succeeded, because the socket field is set there.
        return this.socket.getOutputStream();
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return this.socket.getInputStream();
    }

    @Override
    public void close() throws IOException {
        // Closing before connect, or after a failed connect, does nothing.
        if (this.socket != null) {
            this.socket.close();
        }
    }
}
