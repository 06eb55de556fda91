/*
 * Sends an extended request with a fixed OID and, once the server replies with success, moves the
 * connection's traffic onto TLS. The constructors settle on one SSLSocketFactory, falling back to
 * a freshly initialised default context, and duplicates share that factory. processExtendedRequest
 * first runs the ordinary request through the superclass, then takes one of two paths on the
 * shared ConnectionState. When the connection is not secure, it hands the factory to the reader
 * thread and polls until that thread publishes a new output stream; otherwise it wraps the
 * existing socket itself. On both paths the resulting output stream is moved from the state into
 * the ConnectionSocket holder, leaving the state's field null.
 */
package ldap.starttls;

import app.util.SslUtils;
import app.util.Logs;
import app.util.Newlines;

import security.ThreadContext;

import java.io.BufferedInputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import streams.InputReader;

import ldapsdk.ConnectionOptions;
import ldapsdk.ConnectionState;
import ldapsdk.LDAPException;
import ldapsdk.ExtendedResponseException;
import ldapsdk.ConnectionMessages;
import ldapsdk.Control;
import ldapsdk.DisconnectType;
import ldapsdk.ExtendedRequest;
import ldap.core.ResultCode;
import ldapsdk.ExtendedResult;
import ldapsdk.ConnectionUtils;
import ldapsdk.LDAPConnection;
import ldapsdk.ConnectionSocket;

public final class StartTlsExtendedRequest extends ExtendedRequest
{
  /**
   * Factory used to layer TLS over the existing socket; it is never null after construction,
   * because a null argument is replaced by a default one.
   */
  private final SSLSocketFactory socketFactory;

  public StartTlsExtendedRequest(final SSLContext sslContext)
      throws LDAPException
  {
    // Both constructors pass this same OID; this one sends no controls.
    super("1.3.6.1.4.1.1466.20037", null);

    if (sslContext == null)
    {
      try
      {
        // With no context given, one is built from the provider held in ThreadContext and
        // initialised with null key managers, trust managers and random source, which in JSSE
        // selects the installed defaults. Any failure, including from the provider lookup, becomes
        // a LOCAL_ERROR carrying the cause.
        final SSLContext defaultContext = SslUtils.createContext(ThreadContext.sslProvider.get());
        defaultContext.init(null, null, null);
        this.socketFactory = defaultContext.getSocketFactory();
      }
      catch (Exception e)
      {
        Logs.log(e);
        throw new LDAPException(ResultCode.LOCAL_ERROR,
                                StartTlsMessages.ERR_STARTTLS_REQUEST_CANNOT_CREATE_DEFAULT_CONTEXT.get(e),
                                e);
      }
    }
    else
    {
      socketFactory = sslContext.getSocketFactory();
    }
  }

  /**
   * Same fallback as the SSLContext constructor, but takes a ready factory plus the request
   * controls; duplicate uses this form to copy a request.
   */
  public StartTlsExtendedRequest(final SSLSocketFactory socketFactory,
                                 final Control[] controls)
      throws LDAPException
  {
    super("1.3.6.1.4.1.1466.20037", controls);

    if (socketFactory == null)
    {
      try
      {
        final SSLContext defaultContext = SslUtils.createContext(ThreadContext.sslProvider.get());
        defaultContext.init(null, null, null);
        this.socketFactory = defaultContext.getSocketFactory();
      }
      catch (Exception e)
      {
        Logs.log(e);
        throw new LDAPException(ResultCode.LOCAL_ERROR,
                                StartTlsMessages.ERR_STARTTLS_REQUEST_CANNOT_CREATE_DEFAULT_CONTEXT.get(e),
                                e);
      }
    }
    else
    {
      this.socketFactory = socketFactory;
    }
  }

  @Override()
  public void toString(final StringBuilder buffer)
  {
    // Output is StartTLSExtendedRequest() with no controls, or
    // StartTLSExtendedRequest(controls={a, b}) with two, each control rendered by its own
    // toString.
    buffer.append("StartTLSExtendedRequest(");
    if (controls.length > 0)
    {
      buffer.append("controls={");
      for (int i = 0; i < controls.length; i++)
      {
        if (i > 0)
        {
          buffer.append(", ");
        }

        buffer.append(controls[i]);
      }
      buffer.append('}');
    }
    buffer.append(')');
  }

  @Override
  public ExtendedRequest duplicate()
  {
    return duplicate(controls);
  }

  /**
   * The copy shares this request's socket factory and takes the current response controls. Any
   * exception while building it is logged and rethrown as an unchecked RuntimeException, since
   * this signature declares none.
   */
  @Override
  public StartTlsExtendedRequest duplicate(final Control[] controls)
  {
    try
    {
      final StartTlsExtendedRequest r =
          new StartTlsExtendedRequest(socketFactory, controls);
      r.setResponseControls(getResponseControls(null));
      return r;
    }
    catch (final Exception e)
    {
      Logs.log(e);
      throw new RuntimeException(e);
    }
  }

  @Override
  public ExtendedResult processExtendedRequest(final LDAPConnection connection, final int depth)
      throws LDAPException
  {
    // Use a short timeout for the StartTLS exchange itself.
    final int originalTimeout = ConnectionUtils.getTimeout(connection);
    // The timeout is set to 50 before the request is sent; originalTimeout is the value the
    // non-secure path restores later.
    ConnectionUtils.setTimeout(connection, 50);

    final ExtendedResult extendedResult = super.processExtendedRequest(connection, depth);

    // A non-success reply stops here, before any socket state is touched, so the connection stays
    // on its plain socket.
    if (extendedResult.resultCode != ResultCode.SUCCESS)
    {
      throw new ExtendedResponseException(extendedResult);
    }

    final SSLSocketFactory factory = this.socketFactory;

    final ConnectionSocket socketHolder = connection.socketHolder;

    // A missing socket holder means the connection is not established, which is reported as
    // SERVER_DOWN.
    if (socketHolder == null)
    {
      throw new LDAPException(ResultCode.SERVER_DOWN,
                              ConnectionMessages.ERR_CONN_NOT_ESTABLISHED.get());
    }

    final ConnectionState socketState = socketHolder.connectionState;

    final LDAPConnection connection2 = socketState.connection;
    final ConnectionOptions connectionOptions = connection2.options;

    if (!connection2.isSecure())
    {
      // The reader thread performs the handshake and publishes the new output stream.
      socketState.socketFactory = factory;

      final int previousTimeout = originalTimeout;
      ConnectionUtils.setTimeout(socketState.connection, 50);

      boolean readerStopped = false;
      Exception readerFailure = null;
      OutputStream savedOutputStream = null;

      try
      {
        // Polls in waits of 1 until the reader publishes an output stream. If the reader goes away
        // first, its pending exception, possibly null, is taken and cleared from the state.
        while (socketState.outputStream == null)
        {
          // No active reader any more, so take over its pending error
          if (socketState.readerActive == null)
          {
            readerStopped = true;
            readerFailure = socketState.pendingException;
            socketState.pendingException = null;
            break;
          }

          socketState.waiter.waitFor(1L);
        }

        if (!readerStopped)
        {
          // The stream is moved out of the state so that, after the return, only socketHolder
          // holds it.
          savedOutputStream = socketState.outputStream;
          socketState.outputStream = null;
        }
      }
      finally
      {
        // The saved timeout is restored only when a stream was obtained; when the reader stopped,
        // the method throws below instead.
        if (!readerStopped)
        {
          ConnectionUtils.setTimeout(socketState.connection, previousTimeout);
        }
      }

      if (readerStopped)
      {
        // A captured reader exception becomes the cause; without one a generic LOCAL_ERROR is
        // thrown.
        if (readerFailure != null)
        {
          throw new LDAPException(ResultCode.LOCAL_ERROR,
                                  ConnectionMessages.ERR_CONNREADER_STARTTLS_FAILED.format(Newlines.flatten(readerFailure)),
                                  readerFailure);
        }

        throw new LDAPException(ResultCode.LOCAL_ERROR,
                                ConnectionMessages.ERR_CONNREADER_STARTTLS_FAILED_NO_EXCEPTION.get());
      }

      socketHolder.outputStream = savedOutputStream;
      return extendedResult;
    }

    final OutputStream savedOutputStream;

    try
    {
      // On this path the configured option timeout replaces the 50; a zero or negative option sets
      // 0.
      final int timeout = connectionOptions.timeout;
      if (timeout > 0)
      {
        ConnectionUtils.setTimeout(socketState.connection, timeout);
      }
      else
      {
        ConnectionUtils.setTimeout(socketState.connection, 0);
      }

      final SSLSocket socket;
      // Socket creation and handshake run under the factory's lock, so requests sharing one
      // factory, such as duplicates, handshake one at a time. The final true makes closing the TLS
      // socket also close the underlying socket.
      synchronized (factory)
      {
        socket = (SSLSocket) factory.createSocket(socketState.socket,
                                                  socketState.connection.getHost(),
                                                  socketState.socket.getPort(),
                                                  true);
        socket.startHandshake();
      }

      socketState.socket.getPort();

      // Every stream field is switched to the TLS socket before the output stream is moved to
      // socketHolder; input is buffered with 4096 bytes and read through an InputReader sized by
      // the options' bufferSize.
      socketState.inputStream = new BufferedInputStream(socket.getInputStream(), 4096);
      socketState.reader = new InputReader(socketState.inputStream, connectionOptions.bufferSize);
      socketState.outputStream = socket.getOutputStream();
      socketState.socket = socket;
      socketState.connection.getSocketState(true).socket = socket;

      savedOutputStream = socketState.outputStream;
      socketState.outputStream = null;
    }
    catch (final Exception e)
    {
      // On any failure the connection is disconnected as a security problem, the exception is left
      // as pendingException, the state is marked closing and closed, and SERVER_DOWN is thrown.
      Logs.log(e);
      socketState.connection.disconnect(DisconnectType.SECURITY_PROBLEM,
                                        Newlines.flatten(e),
                                        e);

      socketState.pendingException = e;
      socketState.closing = true;

      socketState.close(true, Newlines.flatten(e));
      throw new LDAPException(ResultCode.SERVER_DOWN,
                              ConnectionMessages.ERR_CONNREADER_STARTTLS_FAILED.format(Newlines.flatten(e)),
                              e);
    }

    socketHolder.outputStream = savedOutputStream;

    return extendedResult;
  }
}
