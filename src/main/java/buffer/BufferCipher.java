package buffer;

import app.masterdata.f_2;

/**
 * The iterated salted hash (KeyedHash) under the name that the legacy data migration uses.
 */
public class BufferCipher extends KeyedHash {

	public BufferCipher(f_2 digest, int iterations, byte[] salt) {
		super(digest, iterations, salt);
	}
}
