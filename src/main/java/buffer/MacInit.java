/*
 * Passes its digest, round count and salt unchanged to KeyedHash without adding behaviour.
 */
package buffer;

import app.masterdata.IncrementalDigest;

/**
 * The iterated salted hash (KeyedHash) under the name that the key stream generator uses.
 */
public class MacInit extends KeyedHash {

	public MacInit(IncrementalDigest digest, int iterations, byte[] salt) {
		super(digest, iterations, salt);
	}
}
