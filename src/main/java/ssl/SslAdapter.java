/*
 * Platform subclass built from an SSLSocket class, which its constructor passes on to the Platform
 * superclass.
 */
package ssl;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SslAdapter extends Platform {

  public SslAdapter(Class<? super SSLSocket> sslSocketClass, Class<? super SSLSocketFactory> sslSocketFactoryClass, Class<?> auxiliaryClass)
      throws NoSuchMethodException {
    super(sslSocketClass);
  }
}
