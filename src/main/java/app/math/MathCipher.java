/*
 * Implements BlockCipher as an identity mapping, returning each input array itself.
 */
package app.math;

import crypto.BlockCipher;

/**
 * The local block cipher of the synevel, question, reply and masterdata blocks. It is created
 * without a key (AppContext, PushListenerService), the same on every device, so the server
 * writes these blocks for it as they are: it passes its input through unchanged.
 */
public class MathCipher implements BlockCipher {

    @Override
    public int getBlockSize() {
        // The reported 16-byte block size does not constrain input: both methods return arrays of
        // any length unchanged.
        return 16;
    }

    @Override
    public byte[] encrypt(byte[] input) {
        return input;
    }

    @Override
    public byte[] decrypt(byte[] input) {
        return input;
    }
}
