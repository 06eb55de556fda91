/*
 * Resolver that holds no key and hands every input back unchanged, ignoring the IV.
 */
package cipher;

public class NoDecryptResult extends ActionResolver {

  public NoDecryptResult() {
    super(null);
  }

  @Override
  public boolean isPassthrough() {
    return true;
  }

  @Override
  public byte[] transform(byte[] input, byte[] iv) throws IllegalArgumentException {
    return input;
  }
}
