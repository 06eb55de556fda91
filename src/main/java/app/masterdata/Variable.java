/*
 * Holds a named value as serialized bytes, optionally block-cipher encrypted, and prints itself
 * with the value shown as display hex.
 */
package app.masterdata;

import app.serial.SerialCodec;
import app.util3.StringUtils2;
import crypto.BlockCipher;

/**
 * Named variable with a serialized value.
 */
public class Variable {
  
  /**
   * Variable name.
   */
  public String name;
  
  /**
   * Variable value. 
   */
  public byte[] value;

  public Variable() {
    super();
  }

  public Variable(final String name, final byte[] value) {
    super();
    this.name = name;
    this.value = value;
  }

  /**
   * The cipher is used only when encrypted is true, so it may be null otherwise; either way the
   * previous value is replaced.
   */
  public void setValue(final Object object, final BlockCipher cipher,
      final boolean encrypted) {
    if (encrypted) {
      value = cipher.encrypt(SerialCodec.objectToBytes(object));
    } else {
      value = SerialCodec.objectToBytes(object);
    }
  }

  @Override
  public String toString() {
    StringBuffer base = new StringBuffer();
    base.append("melvar=[");
    base.append(' ');
    base.append("VNAM").append('=');
    base.append(name);
    base.append(';');
    base.append(' '); // value
    base.append("VVAL").append('=');
    base.append(StringUtils2.toDisplayHex(value));
    base.append(']');
    return base.toString();
  }

}
