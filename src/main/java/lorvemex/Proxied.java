package lorvemex;

import app.style.Point2;
/**
 * A setting that tells whether a proxy is used.
 */
public interface Proxied extends Setting {

  boolean usesProxy();

  // Read by the question views of app.screen2 and app.app.screen2.

  String getDocumentLabel();

  String getDocumentReference();

  Point2 getLinkStyle();

  int[] getPlayerColors();

  boolean hasDocument();

  boolean isEmbeddedFile();

  boolean isLocalFile();

  boolean isRemoteUrl();

  boolean isStreamUrl();

  default int getFormId() { return getScreenId(); }
}
