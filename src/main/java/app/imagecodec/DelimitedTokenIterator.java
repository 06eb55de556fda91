/*
 * Splits text on a delimiter and hands the pieces out one call at a time, tracked by index. In
 * alternating mode the delimiter is returned between pieces, so parts a and b yield a, the
 * delimiter, b, and then null.
 */
package app.imagecodec;

import app.util3.StringUtils2;

public class DelimitedTokenIterator {
	
	public final String[] parts;
	public final String delimiter;
	public final boolean alternateDelimiters;
	
	public int index;
	
	
	
	
	public DelimitedTokenIterator(final String text, final String delimiter, final boolean alternateDelimiters) {
		this.parts = StringUtils2.split(text, delimiter);
		this.delimiter = delimiter;
		this.index = 0;
		this.alternateDelimiters = alternateDelimiters;
	}
	
	/**
	 * Retrieves the next token; in alternating mode the delimiter is returned between parts.
	 * 
	 * @return the next token, or null if no more tokens are available
	 */
	public String nextToken() {
        if (alternateDelimiters) {
            // With n parts there are 2n - 1 tokens: even indexes map to parts[index / 2] and odd
            // ones to the delimiter, so index 4 returns parts[2]. With no parts the limit is -1,
            // so the first call returns null.
            if (parts.length * 2 - 1 <= index) {
                return null;
            } else {
                if (index == 0) {
                    return parts[index++];
                } else if (index == 1) {
                    ++index;
                    return delimiter;
                } else {
                    if ((index & 0x1) == 1) {
                        ++index;
                        return delimiter;
                    }
                    return parts[index++ / 2];
                }
            }
        } else {
            if (parts.length <= index) {
                return null;
            } else {
                return parts[index++];
            }
        }
	}


}
