/*
 * Holds BigNumber powers of five and ten for exponents 0 to 31, together with the word-level
 * multiplication used on BigNumber magnitudes. A static block fills both tables once, when the
 * class loads. multiply chooses a path by operand size: a one-word product, a single-word row
 * through multiplyRow, squaring when both operands share one magnitude array, a general schoolbook
 * loop, or a recursive split for large operands. unsignedMultiplyAdd supplies the 64-bit unsigned
 * multiply-and-add used on the word paths.
 */
package app.math;


public class PowerTable {

    public static final BigNumber[] powersOfTen = new BigNumber[32];
    public static final BigNumber[] powersOfFive = new BigNumber[32];

    static {
        long val = 1L;
        int i;
        for(i = 0; i <= 18; i++) {
            powersOfFive[i] = BigNumber.valueOf(val);
            // Shifting 5^i left by i bits multiplies it by 2^i, giving 10^i; for example 125 << 3
            // = 1000. 10^18 still fits in a long.
            powersOfTen[i] = BigNumber.valueOf(val << i);
            val *= 5;
        }
        // Entries 19 through 31 are built by repeated BigNumber multiplication, because exact
        // long arithmetic no longer fits from here on.
        while(i < powersOfTen.length) {
            // powersOfFive[1] is 5, so each entry is the one before it times 5.
            powersOfFive[i] = powersOfFive[i - 1].multiply(powersOfFive[1]);
            powersOfTen[i] = powersOfTen[i - 1].multiply(BigNumber.TEN);
            i++;
        }
    }

    // Schoolbook multiplication, or Karatsuba when both operands have at least 63 words
    public static BigNumber multiply(BigNumber a, BigNumber b) {
        BigNumber  tmp;
        // Swaps so that a is the longer operand; the size test below then checks the shorter one.
        if (b.length > a.length) {
            tmp = a;
            a = b;
            b = tmp;
        }

        int i1, i2, alen, blen;
        if (b.length < 63) {
            int intLen;
            int[] aMag;
            int[] bMag;
            int sign;
            BigNumber oAtt;
            sign = a.signum == b.signum ? 1 : -1;
            alen = a.length;
            blen = b.length;
            intLen = alen + blen;
            // Both operands are one word long. Example: 0xFFFFFFFF × 2 = 0x1FFFFFFFE, giving low
            // word 0xFFFFFFFE and high word 1, so a two-word result is built with the least
            // significant word first.
            if (intLen == 2) {
                long ab = unsignedMultiplyAdd(a.magnitude[0], b.magnitude[0], 0, 0);

                i1 = (int)ab;
                i2 = (int)(ab >>> 32);

                if (i2 == 0) {
                    return new BigNumber(sign, i1);
                }

                return new BigNumber(sign, 2, new int[]{i1, i2});
            }
            aMag = a.magnitude;
            bMag = b.magnitude;
            int[] oMag = new int[intLen];

            // If either operand has zero words, oMag stays all zeros.
            if (alen != 0 && blen != 0) {
                if (alen == 1) {
                    // multiplyRow fills the low words and returns the overflow, which becomes the
                    // top word.
                    oMag[blen] = multiplyRow(oMag, bMag, blen, aMag[0]);
                } else if (blen == 1) {
                    oMag[alen] = multiplyRow(oMag, aMag, alen, bMag[0]);
                } else {
                    if (aMag == bMag && alen == blen) {
                        // Squaring: off-diagonal products once, doubled, then the diagonal squares added
                        for(i1 = 0; i1 < alen; i1++) {
                            long carry = 0L;
                            for(i2 = i1 + 1; i2 < alen; i2++) {
                                int astop = aMag[i1];
                                int bstop = aMag[i2];
                                long p = unsignedMultiplyAdd(astop, bstop, oMag[i1 + i2], (int)carry);
                                oMag[i1 + i2] = (int) p;
                                carry = p >>> 32;
                            }
                            oMag[i1 + alen] = (int)carry;
                        }
                        // Shifts the whole array left by one bit to double the off-diagonal sum,
                        // carrying the top bit of each word into the next word.
                        int bitlen = alen << 1;
                        int carry = 0;
                        for(i1 = 0; i1 < bitlen; i1++) {
                            int t = oMag[i1];
                            oMag[i1] = (t << 1) | carry;
                            carry = t >>> 31;
                        }
                        if (carry != 0) {
                            oMag[bitlen] = carry;
                        }
                        i2 = 0;
                        int i1Stop = 0;
                        long diagCarry = 0L;
                        // Adds aMag[k]² into words 2k and 2k+1, and carries any overflow into the
                        // next pair.
                        while(i1Stop < alen) {
                            long p = unsignedMultiplyAdd(aMag[i1Stop], aMag[i1Stop], oMag[i2], (int)diagCarry);
                            oMag[i2] = (int)p;
                            i2++;
                            long i = oMag[i2] & 0xFFFFFFFFL;
                            long t = (p >>> 32) + i;
                            oMag[i2] = (int)t;
                            diagCarry = t >>> 32;
                            i1Stop++;
                            i2++;
                        }
                    } else {
                        // Row i1 adds aMag[i1] × bMag, shifted up by i1 words; its final carry
                        // lands in word i1+blen, which no earlier row has written.
                        for(i1 = 0; i1 < alen; i1++) {
                            int astop = aMag[i1];
                            long carry = 0L;
                            for(i2 = 0; i2 < blen; i2++) {
                                int bstop = bMag[i2];
                                long p = unsignedMultiplyAdd(astop, bstop, oMag[i1 + i2], (int)carry);
                                oMag[i1 + i2] = (int) p;
                                carry = p >>> 32;
                            }
                            oMag[i1 + blen] = (int)carry;
                        }
                    }
                }
            }

            oAtt = new BigNumber(sign, intLen, oMag);
            oAtt.normalize();
            return oAtt;
        } else {
            BigNumber xh, xl, a1Val, a0Val, z0, z2, zm, my;
            // offset is half of a's word count (rounded down to even) in bits. Example: 70 words
            // gives 70 × 16 = 1120 bits, which is 35 words. The three recursive products are
            // combined as z2·2^(2·offset) + (zm+z2+z0)·2^offset + z0.
            int evenLen = a.length & ~1;

            int offset = evenLen << 4;
            xh = a.shiftRight(offset);
            xl = b.shiftRight(offset);
            a1Val = a.subtract(xh.shiftLeft(offset));
            a0Val = b.subtract(xl.shiftLeft(offset));
            z2 = multiply(xh, xl);
            z0 = multiply(a1Val, a0Val);
            zm = multiply(xh.subtract(a1Val), a0Val.subtract(xl));

            my = zm.add(z2).add(z0).shiftLeft(offset);
            z2 = z2.shiftLeft(offset << 1);

            return z2.add(my).add(z0);
        }
    }

    /**
     * Writes the low words of a × x into product and returns the last carry as the overflow word.
     */
    public static int multiplyRow(int[] product, int[] a, int size, int x) {
        long carry = 0;
        for (int j = 0; j < size; j++) {
            long p = unsignedMultiplyAdd(a[j], x, (int)carry, 0);
            product[j] = (int)p;
            carry = p >>> 32;
        }
        return (int)carry;
    }

    /**
     * Treats all four ints as unsigned 32-bit values. The largest result, (2^32−1)² + 2(2^32−1),
     * equals 2^64−1, so it fits in 64 bits and the high word taken with >>> 32 is exact.
     */
    public static long unsignedMultiplyAdd(int a, int x, int y, int z) {
        long product = (a & 0xFFFFFFFFL) * (x & 0xFFFFFFFFL);
        long sum = (y & 0xFFFFFFFFL) + product;
        return sum + (z & 0xFFFFFFFFL);
    }
}
