package buffer;

import app.masterdata.f_2;

/**
 * The iterated salted hash (KeyedHash) under the name that the key stream generator uses.
 */
public class MacInit extends KeyedHash {

	public MacInit(f_2 digest, int iterations, byte[] salt) {
		super(digest, iterations, salt);
	}
}
