/*
 * Derives length bytes deterministically from a long, so equal seeds give equal output. The seed
 * is written into 8 bytes, and the generator runs with 1000 iterations and a null key.
 */
package app.random;

import app.util3.StringUtils2;

import buffer.HashPrototype;

/**
 * Generates a stream of the given 8 byte long seed.
 */
public class SeededKeyStream extends KeyStreamGenerator {

	public SeededKeyStream() {
		super(new HashPrototype());
	}

	public static byte[] fromSeed(long seed, int length) {
		try {
			byte[] buffer = new byte[8];
			StringUtils2.writeLong(seed, buffer, 0);
			KeyStreamGenerator streamGenerator = new SeededKeyStream();
			streamGenerator.init(buffer, null, 1000);
			return streamGenerator.generate(length);
		} catch (Exception e) {
			// Any failure is rethrown unchecked, keeping only the exception's text.
			throw new RuntimeException(e.toString());
		}
	}
}
