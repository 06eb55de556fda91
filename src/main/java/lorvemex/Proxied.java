package lorvemex;

/**
 * A setting that tells whether a proxy is used.
 */
public interface Proxied extends Setting {

  boolean usesProxy();
}
