/*
 * Static helpers for the HTTP layer. They build a 304 response that merges in the cached headers
 * and body, drain an InputStream through pooled buffers, log slow or debug responses, and pair a
 * name with an HttpError.
 */
package network;

import volley.CacheHeaders;
import lorvemex.Header;
import volley.HttpError;
import volley.NetworkResponse;
import volley.Request;
import volley.VolleyLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final public class NetworkUtils {
    /**
     * Builds a 304 Not Modified response, adding the cached entry's headers
     * that the server did not send again.
     */
    public static NetworkResponse notModifiedResponse(Request<?> request, long requestLifetime, List<Header> headers) {
        CacheHeaders.CacheEntry cacheEntry = request.cacheEntry;
        // Without a cached entry there is no body to reuse, so the 304 carries null data and only
        // the server's headers.
        if (cacheEntry == null) {
            return new NetworkResponse(HttpURLConnection.HTTP_NOT_MODIFIED, null, true,
                    requestLifetime, headers);
        }

        // Keep track of which headers the server has responded with,
        // so cached headers with the same name are not added again.
        Set<String> serverHeaderNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (!headers.isEmpty()) {
            for (Header header : headers) {
                serverHeaderNames.add(header.name);
            }
        }
        // Server headers come first and take precedence. Cached headers are appended only for
        // names the server did not send, compared case-insensitively. For server [ETag: b] and
        // cache [etag: a, Content-Type: text/plain], the result is [ETag: b, Content-Type:
        // text/plain].
        List<Header> headersWithCachedValues = new ArrayList<>(headers);
        if (cacheEntry.allResponseHeaders != null) {
            if (!cacheEntry.allResponseHeaders.isEmpty()) {
                for (Header header : cacheEntry.allResponseHeaders) {
                    if (!serverHeaderNames.contains(header.name)) {
                        headersWithCachedValues.add(header);
                    }
                }
            }
        } else {
            // When the full header list is null, the single-value name map is used instead.
            if (!cacheEntry.responseHeaders.isEmpty()) {
                for (Map.Entry<String, String> headerEntry : cacheEntry.responseHeaders.entrySet()) {
                    if (!serverHeaderNames.contains(headerEntry.getKey())) {
                        headersWithCachedValues.add(new Header(headerEntry.getKey(),
                                headerEntry.getValue()));
                    }
                }
            }
        }

        return new NetworkResponse(HttpURLConnection.HTTP_NOT_MODIFIED, cacheEntry.data, true,
                requestLifetime, headersWithCachedValues);
    }

    /**
     * Reads the contents of InputStream into a byte[]. */
    public static byte[] readFully(InputStream in, int poolSize, ByteArrayPool pool) throws IOException {
        // The output stream starts from a pooled array of poolSize bytes, or 256 if poolSize is
        // smaller. Reads go through a scratch array requested from the same pool at 1024 bytes.
        PooledByteArrayStream bytes = new PooledByteArrayStream(pool, poolSize);
        byte[] buf = null;
        try {
            buf = pool.getBuf(1024);
            int count;
            while ((count = in.read(buf)) != -1) {
                bytes.write(buf, 0, count);
            }
            return bytes.toByteArray();
        } finally {
            // Runs on both success and failure. The input is closed, a close error is only logged,
            // and both pooled arrays go back to the pool. The array returned is a separate copy
            // made by toByteArray.
            try {
                in.close();
            } catch (IOException e) {
                VolleyLog.e("Error occurred when closing InputStream");
            }
            pool.returnBuf(buf);
            bytes.close();
        }
    }

    /**
     * Logs the response when debugging or when the request took longer than 3 seconds. */
    public static void logResponse(long len, Request<?> request, byte[] data, int statusCode) {
        // len is compared as given, so 3001 logs even with debugging off while 3000 does not. A
        // null body prints as "null".
        if (VolleyLog.DEBUG || len > 3000) {
            VolleyLog.log("HTTP response for request=<%s> [lifetime=%d], [size=%s], " +
                            "[rc=%d], [retryCount=%s]", request, len, data != null ? data.length : "null",
                    statusCode, request.retryPolicy.currentRetryCount);
        }
    }

    /**
     * Immutable pairing of a name with an HttpError.
     */
    public static class ErrorEntry {
        public final String name;
        public final HttpError error;
        public ErrorEntry(String name, HttpError error) {
            this.name = name;
            this.error = error;
        }
    }
}
