/*
 * Declares a deprecated callback interface with two no-argument hooks, onOpen and onClose.
 */
package callback;

@Deprecated
public interface ResultCallback {
  public abstract void onOpen();

  public abstract void onClose();
}
