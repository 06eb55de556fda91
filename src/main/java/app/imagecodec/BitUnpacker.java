/*
 * Expands the first bitCount bits of a byte array into booleans, taking the most significant bit
 * of each byte first.
 */
package app.imagecodec;

public class BitUnpacker {
	
	public final static byte[] bitMasks = new byte[] { -0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
	
	public final boolean[] bits;

	/**
	 * buffer must hold at least bitCount/8 bytes, rounded up; bitCount 10 reads two bytes and
	 * keeps only the top two bits of the second.
	 */
	public BitUnpacker(final byte[] buffer, final int bitCount) {
		this.bits = new boolean[bitCount];

		int idx = 0, byteIdx = 0;
		byte byteValue = 0, bitIdx = 0;

		while (idx < bitCount) {
			byteValue = buffer[byteIdx++];

			for (bitIdx = 0; bitIdx < 8; bitIdx++) {
				if ((byteValue & bitMasks[bitIdx]) != 0) {
					this.bits[idx++] = true;
				} else {
					this.bits[idx++] = false;
				}
				if (idx >= bitCount) {
					break;
				}
			}
		}
	}
}
