/*
 * Opens one HttpURLConnection per instance and exposes it as a StreamHandle. The constructor does
 * all the setup: it validates and rebuilds the URL with re-encoded query values, opens the
 * connection directly or through an HTTP proxy, applies TLS, proxy auth, User-Agent, caller
 * headers and timeouts, then either performs a GET and checks it or prepares a POST. Callers then
 * use openOutputStream for a POST body, openInputStream for the response, and close to disconnect.
 * After close the connection field is null, and both stream methods throw IOException.
 */
package net.jalvovia;

import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import app.dispatch.AppConfig;
import app.entry.NotificationHelper;
import app.io.ConnectionInfo;
import app.stream.StreamHandle;
import app.util3.StringUtils2;
import android.util.Base64;

/**
 * Handles actual establishment of the HTTP connection
 */
public class HttpConnection implements StreamHandle {

  public HttpURLConnection connection;

  /**
   * method selects the request: 0 is GET, and 1 or -1 is POST; any other value throws
   * IllegalArgumentException only after the connection has been fully configured.
   * proxyConnectionInfo must be non-null, as isUsable is called on it unconditionally.
   */
  public HttpConnection(AppConfig cfg, short method, String url,
          ConnectionInfo proxyConnectionInfo, Hashtable postHeaders,
          int responseMaxSize, String appname, int connectTimeout, int readTimeout) throws Exception {
    Objects.requireNonNull(cfg);
    if (StringUtils2.isEmpty(url)) {
      throw new MalformedURLException("Url is null or empty");
    }
    StringBuffer sb = new StringBuffer();

    // Build url from parsedUri
    Uri parsedUri = Uri.parse(url).buildUpon().build();
    String protocol = parsedUri.getScheme();
    String host = parsedUri.getHost();
    int port = parsedUri.getPort();
    String path = parsedUri.getEncodedPath();
    String query = parsedUri.getQuery();
    String refCode = parsedUri.getFragment();

    if (StringUtils2.isEmpty(protocol)) {
      throw new MalformedURLException("Url specifies no protocol: "
              + url.toString());
    }

    if (StringUtils2.isEmpty(host)) {
      throw new MalformedURLException("Url specifies no host: " + url.toString());
    }

    sb.append(protocol + "://"); // Scheme, host and port
    sb.append(host);
    if (port != -1) {
      sb.append(":" + port);
    }

    if (!StringUtils2.isEmpty(path)) { // Path
      sb.append(path);
    }

    if (!StringUtils2.isEmpty(query)) { // Query
      sb.append("?");

      Iterable<String> paramNames = parsedUri.getQueryParameterNames();
      Iterator iter = paramNames.iterator();
      int paramCounter = 0;
      while (iter.hasNext()) {
        String paramName = (String) iter.next();
        if (StringUtils2.isEmpty(paramName)) {
          throw new MalformedURLException("ParameterName of url is empty");
        }

        Iterator subIter = parsedUri.getQueryParameters(paramName).iterator();
        while (subIter.hasNext()) {
          String value = (String) subIter.next();
          try {
            // Values come back decoded from the Uri and are encoded again here; URLEncoder writes
            // spaces as '+', which are turned into '%20', so 'a b+c' becomes 'a+b%2Bc' and then
            // 'a%20b%2Bc'.
            value = URLEncoder.encode(value, "UTF-8");
            value = value.replace("+", "%20");

            // paramCounter spans all names and all repeated values, so only the very first pair
            // skips the '&'; a query with x twice and y once yields three pairs joined by two '&'.
            if (paramCounter == 0) {
              sb.append(paramName + "=" + value);
            } else {
              sb.append("&" + paramName + "=" + value);
            }
          } catch (UnsupportedEncodingException e) {
            throw e;
          }
          paramCounter++;
        }
      }
    }

    if (!StringUtils2.isEmpty(refCode)) { // Fragment
      sb.append("#" + refCode);
    }

    String fullUrl = sb.toString();
    URL javaUrl = new URL(fullUrl);

    // setFollowRedirects is a static setting, so it sets the redirect default for every
    // HttpURLConnection in the process, not just this one.
    HttpURLConnection.setFollowRedirects(true);

    // Check if we need to proxy
    if (proxyConnectionInfo.isUsable()) {
      addProxyConnectionInfo(proxyConnectionInfo, javaUrl);
    } else {
      connection = (HttpURLConnection) javaUrl.openConnection();
    }

    if (connection == null) {
      throw new HttpException("Couldn't establish connection to " + url);
    }

    // For API <= 20, HTTPS connections use a socket factory that enables all supported TLS protocols
    if ((connection instanceof HttpsURLConnection) && Build.VERSION.SDK_INT <= 20) {
      HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
      sslConnection.setSSLSocketFactory(new TlsSocketFactory());
    }

    if (proxyConnectionInfo.isUsable() && proxyConnectionInfo.isNamedUsable()) {
      // Basic proxy authentication in user:password format
      String proxyAuth = proxyConnectionInfo.serviceName + ":" + proxyConnectionInfo.url;
      // The joined credentials are Base64-encoded without line wraps, since a wrapped value would
      // break the header line; the bytes use the platform default charset.
      byte[] encodedBytes = Base64.encode(proxyAuth.getBytes(Charset.defaultCharset()), Base64.NO_WRAP);
      String encodedString = new String(encodedBytes, Charset.defaultCharset());
      connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedString);
    }

    if (!StringUtils2.isEmpty(appname)) {
      // Retrieve current User-Agent, if there is one '.append' the new user agent else use new one
      String currentUserAgent = connection.getRequestProperty("User-Agent");
      if (currentUserAgent != null) {
        // An existing value X with appname App becomes 'X, App'.
        connection.setRequestProperty("User-Agent", currentUserAgent + ", " + appname);
      } else {
        connection.setRequestProperty("User-Agent", appname);
      }
    }

    // Add all Post headers to request
    if (postHeaders != null) {
      Enumeration headerKeys = postHeaders.keys();
      while (headerKeys.hasMoreElements()) {

        String key = (String) headerKeys.nextElement();

        String value = (String) postHeaders.get(key);

        // Caller headers are applied after the User-Agent step, so a User-Agent key in postHeaders
        // replaces the combined value; keys and values must be Strings, or the casts above fail
        // with ClassCastException.
        connection.setRequestProperty(key, value);
      }
    }

    // Timeouts must be set here, before the switch, because the GET branch sends the request
    // inside this constructor.
    connection.setConnectTimeout(connectTimeout);
    connection.setReadTimeout(readTimeout);
    connection.setDoInput(true);

    switch (method) {
      case 0:
        connection.setRequestMethod("GET");
        // getResponseCode sends the GET and reads the status line, so the request has already
        // completed once construction returns.
        int responseCode = connection.getResponseCode();
        boolean isSuccess = false;

        // Verify response code did not indicate error
        for (int ok : NotificationHelper.successCodes) {
          if (ok == responseCode) {
            isSuccess = true;
            break;
          }
        }

        if (!isSuccess) {
          // Response code does not indicate success, show error with reponse code returned
          throw new HttpException(responseCode + "-" + connection.getResponseMessage());
	}

        int contentLength = connection.getContentLength();
        // -1 means the server declared no Content-Length, so the size check is skipped; with
        // responseMaxSize 1000, a declared length of 1500 throws, while 1000 passes.
        if (contentLength != -1) {
          if (contentLength > responseMaxSize) {
            throw new HttpException("The content length exceeds the read size limit of "
                    + responseMaxSize + " bytes.");
          }
        }
        break;
      case 1:
      case -1:
        connection.setRequestMethod("POST");
        // For POST nothing is sent yet: connect only opens the link, and the body is written later
        // through openOutputStream.
        connection.setDoOutput(true);
        connection.connect();
        break;
      default:
        throw new IllegalArgumentException("Request method was not recognized: " + method);
    }
  }

  private void addProxyConnectionInfo(ConnectionInfo proxyConnectionInfo, URL javaUrl) throws IOException {
    Proxy proxyObject = new Proxy(Proxy.Type.HTTP,
            new InetSocketAddress(proxyConnectionInfo.address, proxyConnectionInfo.port));
    connection = (HttpURLConnection) javaUrl.openConnection(proxyObject);
  }

  @Override
  public OutputStream openOutputStream() throws IOException {
    if (connection == null) {
      throw new IOException("could not return InputStream for HTTP Connection");
    }
    
    return connection.getOutputStream();
  }

  @Override
  public InputStream openInputStream() throws IOException {
    try {
      return connection.getInputStream();
    } catch (IOException e) {
      // The new exception keeps the original as its cause and adds the status code (-1 when
      // unavailable), the status message and any error body the server sent with the failing
      // status.
      throw new IOException(e.getMessage()
              + ", ResponseCode=" + getResponseCodeOrDefault(-1)
              + ", ResponseMessage=" + getResponseMessageOrDefault(null)
              + ", ErrorStream=" + readErrorBody(), e);
    } catch (Exception e) {
      // Any other failure, such as the NullPointerException from a connection already cleared by
      // close, becomes a plain IOException without a cause.
      throw new IOException("Could not return InputStream for HTTP Connection");
    }
  }

  /**
   * Reads the whole error stream in 8096-byte chunks and decodes it as UTF-8; returns null when
   * there is no error stream or when reading fails.
   */
  public String readErrorBody() {
    try {
      InputStream errorStream = connection.getErrorStream();
      if (errorStream != null) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] data = new byte[8096];
        int nRead;
        while ((nRead = errorStream.read(data, 0, data.length)) != -1) {
          bos.write(data, 0, nRead);
        }
        return new String(bos.toByteArray(), "UTF-8");
      }
    } catch (Exception ex) {
      // ignore
    }
    return null;
  }

  private short getResponseCodeOrDefault(int defaultValue) {
    try {
      // The cast to short keeps HTTP status codes intact, since they are three-digit values.
      return (short) connection.getResponseCode();
    } catch (Exception ex) {
      return (short) defaultValue;
    }
  }

  private String getResponseMessageOrDefault(String defaultValue) {
    try {
      return connection.getResponseMessage();
    } catch (Exception ex) {
      return defaultValue;
    }
  }

  @Override
  public void close() throws IOException {
    if (connection != null) {
      try {
        connection.disconnect();
      } catch (Exception e) {
        throw new IOException("Could not close HTTP connection");
      } finally {
        // Clearing the field in finally makes a second close a no-op, even when disconnect threw.
        connection = null;
      }
    }
  }
}
