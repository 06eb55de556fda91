/*
 * An interface for objects that report a size() count, with a shared zero-length control array.
 */
package ldap.protocol;

import ldap.core.MessageControl;

public interface ControlsHolder
{
  public static final MessageControl[] NO_CONTROLS = new MessageControl[0];

  int size();

}
