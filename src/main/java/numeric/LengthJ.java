/*
 * Static arithmetic on unsigned magnitudes stored as int arrays, least significant word first. The
 * explicit length arguments let callers pass arrays that are longer than the number of words in
 * use.
 */
package numeric;

/**
 * Arithmetic on magnitudes held as arrays of unsigned 32-bit words, least significant first.
 */
public final class LengthJ {

    private LengthJ() {
    }

    /** a + b, where a has at least as many words as b; the result has one word more than a. */
    public static int[] add(int[] a, int aLength, int[] b, int bLength) {
        // One extra word holds a carry out of the top word, so the sum never overflows.
        int[] result = new int[aLength + 1];
        long carry = 0;
        int i = 0;
        for (; i < bLength; i++) {
            // Masking with 0xFFFFFFFFL reads each int as unsigned. Two words plus a carry stay
            // below 2^33, which fits in a long.
            carry += (a[i] & 0xFFFFFFFFL) + (b[i] & 0xFFFFFFFFL);
            result[i] = (int) carry;
            // The unsigned shift leaves only the carry, 0 or 1, for the next word.
            carry >>>= 32;
        }
        for (; i < aLength; i++) {
            carry += a[i] & 0xFFFFFFFFL;
            result[i] = (int) carry;
            carry >>>= 32;
        }
        // The top word is 0 or 1. It is stored even when 0, so the result length is always aLength
        // + 1.
        result[aLength] = (int) carry;
        return result;
    }

    /** a - b, where a is at least b; the result has as many words as a. */
    public static int[] subtract(int[] a, int aLength, int[] b, int bLength) {
        int[] result = new int[aLength];
        long borrow = 0;
        int i = 0;
        for (; i < bLength; i++) {
            // The borrow is signed. A word that goes negative keeps its low 32 bits as the result,
            // and the arithmetic shift carries -1 into the next word. For example, 0 - 1 gives the
            // word 0xFFFFFFFF and a borrow of -1.
            borrow += (a[i] & 0xFFFFFFFFL) - (b[i] & 0xFFFFFFFFL);
            result[i] = (int) borrow;
            borrow >>= 32;
        }
        for (; i < aLength; i++) {
            borrow += a[i] & 0xFFFFFFFFL;
            result[i] = (int) borrow;
            borrow >>= 32;
        }
        return result;
    }

    /** 1, -1 or 0 as the first length words of a, read from the top, are above, below or equal to b's. */
    public static int compare(int[] a, int[] b, int length) {
        // Words are compared from the most significant down, so the first difference decides the
        // result.
        for (int i = length - 1; i >= 0; i--) {
            if (a[i] != b[i]) {
                return (a[i] & 0xFFFFFFFFL) > (b[i] & 0xFFFFFFFFL) ? 1 : -1;
            }
        }
        return 0;
    }
}
