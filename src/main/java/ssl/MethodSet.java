/*
 * Immutable holder that keeps three reflected methods together: a getter, a setter and a clear
 * method.
 */
package ssl;

import java.lang.reflect.Method;

public final class MethodSet {
  public final Method getterMethod;
  public final Method setterMethod;
  public final Method clearMethod;

  public MethodSet(Method getterMethod, Method setterMethod, Method clearMethod) {
    this.getterMethod = getterMethod;
    this.setterMethod = setterMethod;
    this.clearMethod = clearMethod;
  }
}
