package lorvemex;

/**
 * A setting that adds a proxy switch and a proxy host.
 */
public interface ProxySetting extends Setting {

  boolean isProxyEnabled();

  String getProxyHost();
}
