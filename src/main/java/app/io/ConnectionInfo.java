/*
 * Holds a connection endpoint (address, port, service name, URL) together with five flags that
 * describe the link. The constructor normalises its input: an empty address or an out-of-range
 * port leaves address, name and URL as empty strings and the port as -1. isUsable and
 * isNamedUsable then test those normalised fields. The five flags are copied whatever the address
 * is, while invalid is copied only when an address was given.
 */
package app.io;

import app.util3.StringUtils2;

public class ConnectionInfo
{
    public String address = "";
    public int port    = -1;
    public String serviceName = "";
    public String url = "";
    public boolean invalid = false;

    public boolean encrypted        = false;
    public boolean authenticated    = false;
    public boolean master           = false;
    public boolean authorized       = false;
    public boolean secure           = false;


    public ConnectionInfo(String address, int port, String Name, String url, boolean invalid, boolean encrypted, boolean authenticated, boolean master, boolean authorized, boolean secure)
    {
        super();

        this.encrypted     = encrypted;     // default = false
        this.authenticated = authenticated; // default = false
        this.master        = master;        // default = false
        this.authorized    = authorized;    // default = false
        this.secure        = secure;        // default = false

        // With no address, invalid stays false, so isUsable fails only through its port and
        // address checks.
        if (StringUtils2.isEmpty(address))
        {
            this.address     = "";
            this.port        = -1;
            this.serviceName = "";
            this.url         = "";
        }
        else
        {
            // Ports from 0 through 65536 are kept and anything else becomes -1. A -1 port also
            // blanks the address, name and URL below, so port -5 yields an empty address even when
            // one was passed.
            if ((port >= 0) && (port <= 65536))
                this.port =  port;
            else
                this.port = -1; // invalid

            if (this.port == -1)
            {
                this.address     = "";
                this.serviceName = "";
                this.url         = "";
            }
            else
            {
                this.address     = address;
                this.serviceName = Name;
                this.url         = url;
            }

            this.invalid       = invalid;
        }
    }

    public String getUrl()
       { return this.url; }

    public String getAddress()
    { return this.address; }

    public int getPort()
    { return this.port; }

    public String getName()
    { return this.serviceName; }

    // true if not marked invalid, port is != -1 and address is not empty
    public boolean isUsable()
       { return (!this.invalid && (this.port != -1) && (!StringUtils2.isEmpty(this.address))); }

    public boolean isInvalid()
       { return this.invalid; }

    /**
     * Adds a non-empty service name to the isUsable test.
     */
    public boolean isNamedUsable()
       { return ((this.serviceName.length() > 0) && (this.isUsable())); }
}
