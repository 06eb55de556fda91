package navigation;

/**
 * Merged answer flags together with the largest level and depth values seen.
 */
public class AnswerMask {
	
	public final byte mask;
	public final int maxLevel;
	public final int maxDepth;
	
	/**
	 * Merges a new mask into mask1. With a null mask1 the values are taken as given; otherwise
	 * level and depth keep the larger value.
	 */
	public AnswerMask(AnswerMask mask1, byte mask, int maxLevel, int maxDepth) {
		if (mask1 == null) {
			this.mask = mask;
			this.maxLevel = maxLevel;
			this.maxDepth = maxDepth;
		} else {
			if (mask1.mask != mask) {
				// A nibble is kept where both masks agree; a differing low nibble becomes 0x01,
				// a differing high nibble becomes 0.
				final int lowNibble = mask & 0x0f;
				// Example: masks 0x23 and 0x24 share the high nibble, so the result is 0x21.
				final byte flagByte = (byte) (((mask1.mask & 0x0f) == lowNibble) ? lowNibble : 0x01);
				final int highNibble = mask & 0xf0;
				this.mask = (byte) (((mask1.mask & 0xf0) == highNibble) ? (highNibble | flagByte) : flagByte);
			} else {
				this.mask = mask;
			}
			this.maxLevel = Math.max(mask1.maxLevel, maxLevel);
			this.maxDepth = Math.max(mask1.maxDepth, maxDepth);
		}
	}

}
