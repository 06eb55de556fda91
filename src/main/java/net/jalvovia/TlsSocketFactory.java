/*
 * Wraps the default TLS socket factory so that every socket it creates has all of its supported
 * TLS protocol versions enabled, while cipher suites stay as the wrapped factory reports them.
 * Each createSocket overload delegates to the same context-built factory and passes the result
 * through enableSupportedSettings. HttpConnection installs it on HTTPS connections for API level
 * 20 and below.
 */
package net.jalvovia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that enables all supported TLS protocols on every created SSLSocket.
 */
public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Built once in the constructor from the default TLS context; all sockets and cipher lists
     * come from it.
     */
    public SSLSocketFactory delegate;

    public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {

        /* SSLContext#init(KeyManager[] km, TrustManager[] tm, SecureRandom random)
            KeyManagers - the sources of authentication key material or null for no such source
            TrustManagers - the sources of peer authentication, or null for no such source
            SecureRandom - the source of random numbers, or null if the platform's default is acceptable
        */
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        delegate = context.getSocketFactory();
    }

    public final Socket enableSupportedSettings(Socket socket) {
        // Null or non-SSL sockets are returned as given.
        if ((socket != null) && (socket instanceof SSLSocket)) {
            SSLSocket sslSocket = (SSLSocket) socket;
            String[] supportedProtocols = tlsProtocolsOnly(sslSocket.getSupportedProtocols());
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            // If the socket reports no TLS versions at all, the parameters are written back
            // unchanged rather than set to an empty protocol list.
            if (supportedProtocols.length > 0) {
                sslParameters.setProtocols(supportedProtocols);
            }
            sslSocket.setSSLParameters(sslParameters);
        }

        return socket;
    }

    /**
     * Keeps the entries whose names start with 'TLS', in their original order; for example, SSLv3,
     * TLSv1, TLSv1.2 gives TLSv1, TLSv1.2. A null array or null entries contribute nothing.
     */
    private static String[] tlsProtocolsOnly(String[] protocols) {
        List<String> result = new ArrayList<String>();
        if (protocols != null) {
            for (String protocol : protocols) {
                if (protocol != null && protocol.startsWith("TLS")) {
                    result.add(protocol);
                }
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket gets its protocols set before any connect, so the later handshake
        // uses them.
        Socket socket = delegate.createSocket();
        return enableSupportedSettings(socket);
    }


    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException {
        // This layered form wraps an already open socket, such as one tunnelled through a proxy;
        // the flag decides whether closing the SSL socket also closes the wrapped one.
        Socket newSocket = delegate.createSocket(socket, s, i, flag);
        return enableSupportedSettings(newSocket);
    }


    @Override
    public Socket createSocket(String s, int i) throws IOException, UnknownHostException {
        Socket socket = delegate.createSocket(s, i);
        return enableSupportedSettings(socket);
    }


    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        Socket socket = delegate.createSocket(host, port, localHost, localPort);
        return enableSupportedSettings(socket);
    }


    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket socket = delegate.createSocket(host, port);
        return enableSupportedSettings(socket);
    }


    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = delegate.createSocket(address, port, localAddress, localPort);
        return enableSupportedSettings(socket);
    }
}
