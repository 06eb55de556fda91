/*
 * Contract for protocol selection on an SSLSocket: configure receives the host name and protocols,
 * and selectProtocol returns the chosen one.
 */
package ssl;

import net.Protocol;

import java.util.List;

import javax.net.ssl.SSLSocket;

public interface ProtocolSelector {
  public String selectProtocol(SSLSocket sslSocket);
  public boolean isProtocolEnabled(SSLSocket sslSocket);
  public boolean isAvailable();
  public void configure(SSLSocket sslSocket, String hostName, List<? extends Protocol> protocols);
}
