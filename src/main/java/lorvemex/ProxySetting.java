/*
 * Extends Setting with a proxy enabled flag and host, plus the document, link, password, point,
 * per-index setting value, page index, delegate and open and toolbar flags that a question view
 * reads. Every method is abstract.
 */
package lorvemex;

import app.style.ValueProvider;

import app.style.Point2;
public interface ProxySetting extends Setting {

  boolean isProxyEnabled();

  String getProxyHost();

  // Read by the question views of app.screen2 and app.app.screen2.

  String getDocumentReference();

  String getLinkLabel();

  String getPassword();

  Point2 getPoint();

  Boolean getSettingValue(int index);

  boolean hasDocument();

  boolean isCopyRequired();

  boolean isFocusOnOpen();

  boolean isLocalFile();

  boolean isToolbarShown();

  boolean isUrl();

  int getPageIndex();

  ValueProvider getDelegate();
}
