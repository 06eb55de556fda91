/*
 * Fixed-block cipher contract that encrypts and decrypts whole byte arrays.
 */
package crypto;

public interface BlockCipher {

  int getBlockSize();

  byte[] encrypt(byte[] input);

  byte[] decrypt(byte[] input);

}
