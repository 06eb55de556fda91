package network;

/**
 * Single-method interface, so it can be supplied as a lambda.
 */
public interface UrlRewriter {
    /**
     * Returns a URL to use instead of the provided one.
     */
    String rewriteUrl(String originalUrl);
}
