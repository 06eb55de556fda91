/*
 * Passes its digest, round count and salt unchanged to KeyedHash and adds no behaviour.
 */
package buffer;

import app.masterdata.IncrementalDigest;

/**
 * The iterated salted hash (KeyedHash) under the name that the legacy data migration uses.
 */
public class BufferCipher extends KeyedHash {

	public BufferCipher(IncrementalDigest digest, int iterations, byte[] salt) {
		super(digest, iterations, salt);
	}
}
