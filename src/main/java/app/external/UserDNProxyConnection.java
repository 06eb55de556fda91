/*
 * Volley HTTP stack that sends the user DN request through the HTTP proxy from the client
 * settings.
 */
package app.external;

import app.io.ConnectionInfo;
import com.zenlaro.client.android.services.UserDNService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public class UserDNProxyConnection extends com.android.volley.toolbox.HurlStack
{
    public final ConnectionInfo proxyAddress;

    public UserDNProxyConnection(UserDNService s, ConnectionInfo proxyAddress)
    {
        this.proxyAddress = proxyAddress;
    }

    @Override
    public HttpURLConnection createConnection(URL url) throws IOException
    {
        // Built per connection from the stored address and port; the host is not looked up when
        // the address object is created.
        return (HttpURLConnection)
            url.openConnection(new Proxy(Proxy.Type.HTTP,
                InetSocketAddress.createUnresolved(this.proxyAddress.address, this.proxyAddress.port)));
    }
}
