/*
 * Frames payloads around an abstract transform that subclasses supply. The helpers split off or
 * prepend the IV and pass salt followed by IV as the transform's IV, so applyWithIv and
 * decryptIvPrefixed undo each other when protocol equals the IV length.
 */
package cipher;

import app.util3.StringUtils2;

public abstract class ActionResolver {

  public final byte[] key;

  public ActionResolver(byte[] key) {
    this.key = key;
  }

  public String transformToString(byte[] data, byte[] iv) {
    if (data == null) {
      return null;
    }
    return StringUtils2.trimmedUtf8String(transform(data, iv));
  }

  // The input starts with an IV of the given length, followed by the payload
  public byte[] decryptIvPrefixed(byte[] encryptedIvPrefixed, byte[] salt, int protocol) {
    if (encryptedIvPrefixed == null || encryptedIvPrefixed.length <= 0) {
      return encryptedIvPrefixed;
    }
    // Passthrough resolvers return the input whole, IV prefix included.
    if (isPassthrough()) {
      return encryptedIvPrefixed;
    }
    // For example, protocol 16 on a 48-byte input gives a 16-byte IV and a 32-byte payload; an
    // input shorter than protocol makes arraycopy throw.
    byte[] iv = new byte[protocol];
    System.arraycopy(encryptedIvPrefixed, 0, iv, 0, protocol);
    byte[] input = new byte[encryptedIvPrefixed.length - protocol];
    System.arraycopy(encryptedIvPrefixed, protocol, input, 0, input.length);
    return transform(input, StringUtils2.concatTwo(salt, iv));
  }

  public byte[] decryptFromString(String dataString, byte[] iv) {
    if (dataString == null) {
      return null;
    }
    byte[] input = StringUtils2.utf8Bytes(dataString);
    return transform(input, iv);
  }

  public byte[] applyWithIv(byte[] payload, byte[] salt, byte[] iv) {
    if (isPassthrough()) {
      return payload;
    }
    byte[] merged = StringUtils2.concatTwo(salt, iv);
    byte[] encrypted = transform(payload, merged);
    return StringUtils2.concatTwo(iv, encrypted);
  }

  public abstract byte[] transform(byte[] encrypted, byte[] iv) throws IllegalArgumentException;

  public abstract boolean isPassthrough();

}
