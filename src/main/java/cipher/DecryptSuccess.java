/*
 * Runs a block cipher in output-feedback fashion: a starting block derived from the IV is
 * enciphered again and again, and each result is XORed into the data, so the same call both
 * encrypts and decrypts. Transform rewrites the shared block buffers, so calls on one instance
 * must not overlap.
 */
package cipher;

import buffer.XorBlockBuffer;

import cipher.CipherSpec;

public class DecryptSuccess extends ActionResolver {

  public final CipherSpec cipher;
  public final XorBlockBuffer ivEncryptor;
  public final int blockSize;
  public byte[] currentBlock;
  public byte[] keystream;

  public DecryptSuccess(CipherSpec cipher, byte[] keyBytes) {
    super(keyBytes);
    this.cipher = cipher;
    cipher.init(keyBytes);
    blockSize = cipher.getBlockSize();
    ivEncryptor = new XorBlockBuffer(blockSize);
    currentBlock = new byte[blockSize];
    keystream = new byte[blockSize];
  }

  @Override
  public byte[] transform(byte[] ciphertext, byte[] iv) throws IllegalArgumentException {
    if (ciphertext == null) {
      return null;
    }
    int totalLen = ciphertext.length;
    byte[] output = new byte[totalLen];

    // The starting block is derived by passing the IV through the buffer twice
    ivEncryptor.update(iv);
    byte[] aesKey = ivEncryptor.digest();

    ivEncryptor.update(aesKey);
    byte[] nonce = ivEncryptor.digest();

    // The derived block must be exactly one cipher block long or the call fails.
    if (nonce.length != blockSize) {
      throw new IllegalArgumentException();
    }
    if (ciphertext.length != totalLen) {
      throw new IllegalArgumentException();
    }
    System.arraycopy(nonce, 0, currentBlock, 0, blockSize);

    cipher.reset();
    int pos = 0;
    while (pos < totalLen) {
      cipher.processBlock(currentBlock, 0, keystream, 0);
      // With a 16-byte block and 40 bytes of data, three blocks are enciphered and only 8 bytes of
      // the last are used.
      for (int i = 0; i < blockSize && pos < totalLen; i++) {
        output[pos] = (byte) (ciphertext[pos] ^ keystream[i]);
        pos++;
      }
      // Each keystream block becomes the input for the next one
      byte[] swap = currentBlock;
      currentBlock = keystream;
      keystream = swap;
    }
    return output;
  }

  @Override
  public boolean isPassthrough() {
    return false;
  }
}
