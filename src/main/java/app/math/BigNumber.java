package app.math;

import app.util3.StringUtils2;
import config.AnswerTypes;
import numeric.LengthJ;

import java.util.Objects;

/**
 * Arbitrary-precision signed integer, held as a sign and an array of 32-bit words, least significant word first.
 */
public class BigNumber
{
  public static final BigNumber ZERO = new BigNumber(0, 0);
  public static final BigNumber ONE = new BigNumber(1, 1);
  public static final BigNumber TEN = new BigNumber(1, 10);
  public static final BigNumber MINUS_ONE = new BigNumber(-1, 1);
  /**
   * valueOf hands out these shared instances for 0 to 10, so they must never be mutated, for
   * example by normalize.
   */
  public static final BigNumber SMALL_VALUES[] = 
  { ZERO, ONE, new BigNumber(1, 2), new BigNumber(1, 3), new BigNumber(1, 4),
    new BigNumber(1, 5), new BigNumber(1, 6), new BigNumber(1, 7),
    new BigNumber(1, 8), new BigNumber(1, 9), TEN, };
  
  public static final BigNumber POWERS_OF_TWO[] = new BigNumber[32];
  /**
   * Runs after SMALL_VALUES is set, because valueOf reads it for 2^0 to 2^3. Entry i holds 2^i, up
   * to 2^31 in one unsigned word.
   */
  static
  {
    for (int i = 0; i < POWERS_OF_TWO.length; i++)
    {
      POWERS_OF_TWO[i] = valueOf(1L << i);
    }
  }

  public static BigNumber valueOf(long val) // static factory method
  {
    // For Long.MIN_VALUE, -val wraps back to itself, but its bits read as the unsigned magnitude
    // 2^63, so the result is still correct.
    if (val < 0)
    {
      if (val != -1)
      {
        return new BigNumber(-1, -val);
      }
      return MINUS_ONE;
    }
    else if (val <= 10L)
    {
      return SMALL_VALUES[(int) val];
    }
    return new BigNumber(1, val);
  }

  public transient int signum; // -1 = negative, 0 = zero, 1 = positive

  public transient int[] magnitude; // words of the magnitude, least significant first

  public transient int lowestSetBitCache = -2; // cache of .getLowestSetBit(); -2 = not computed yet

  public transient int length; // number of array elements in use

  public transient int hashCache = 0; // cache of .hashCode(); 0 = not computed yet

  /**
   * someMagnitude is read as unsigned 64 bits, e.g. 0x100000005 becomes words {5, 1}.
   */
  public BigNumber(int aSignum, long someMagnitude)
  {
    signum = aSignum;
    if (((someMagnitude & ~0xFFFFFFFFL) == 0)) // fits in one word
    {
      length = 1;
      magnitude = new int[] { (int) someMagnitude };
    }
    else
    {
      length = 2;
      magnitude = new int[] { (int) someMagnitude,
          (int) (someMagnitude >> 32L) };
    }
  }

  public BigNumber(int aSignum, int aMagnitude)
  {
    signum = aSignum;
    length = 1;
    magnitude = new int[] { aMagnitude };
  }

  /**
   * Keeps aMagnitude itself rather than a copy, and aLength may be less than its size; the caller
   * must not change the array afterward.
   */
  public BigNumber(int aSignum, int aLength, int[] aMagnitude)
  {
    signum = aSignum;
    length = aLength;
    magnitude = aMagnitude;
  }

  public BigNumber add(BigNumber val)
  {
    int aSign = signum;
    int bSign = val.signum;

    // Handle special cases
    if (aSign == 0)
    {
      // A zero operand returns the other operand's own instance, not a new one.
      return val;
    }
    if (bSign == 0)
    {
      return this;
    }

    // One-word operands
    if (length + val.length == 2)
    {
      // Add using long arithmetic to avoid overflow
      long aVal = (long) magnitude[0] & 0xFFFFFFFFL;
      long bVal = (long) val.magnitude[0] & 0xFFFFFFFFL;
      // Opposite signs: the difference of two unsigned words fits in a long, e.g. 5 + (-7) gives 5
      // - 7 = -2.
      if (aSign != bSign)
      {
        return valueOf((aSign < 0 ? bVal - aVal : aVal - bVal));
      }
      long result = aVal + bVal;
      int hi = (int) (result >>> 32);
      int lo = (int) result;
      // A carry past 32 bits needs a second word, e.g. 0xFFFFFFFF + 1 gives words {0, 1}.
      if (hi == 0)
      {
        return new BigNumber(aSign, lo);
      }
      return new BigNumber(aSign, 2, new int[] { lo, hi });
    }

    int resultMagnitude[];
    if (aSign == bSign)
    {
      // Same signs: add the magnitudes, longer one first
      if (length >= val.length)
      {
        resultMagnitude = LengthJ.add(magnitude, length, val.magnitude, val.length);
      }
      else
      {
        resultMagnitude = LengthJ.add(val.magnitude, val.length, magnitude, length);
      }
    }
    else
    {
      // Different signs: subtract the smaller magnitude from the larger
      int intCompare = (length == val.length) ? LengthJ.compare(magnitude, val.magnitude, length) : (
          length > val.length ? 1 : -1);

      if (intCompare == 0)
      {
        return ZERO;
      }

      if (intCompare == 1)
      {
        resultMagnitude = LengthJ.subtract(magnitude, length, val.magnitude, val.length);
      }
      else
      {
        resultMagnitude = LengthJ.subtract(val.magnitude, val.length, magnitude, length);
        // The result takes the sign of the larger magnitude, e.g. 3 + (-10) gives -7.
        aSign = bSign;
      }
    }

    BigNumber result = new BigNumber(aSign, resultMagnitude.length, resultMagnitude);
    // Trims high zero words the subtraction leaves behind, e.g. {7, 0} ends with length 1.
    result.normalize();
    return result;
  }

  /**
   * Mutates this instance in place. Afterward length is at least 1 and the top used word is
   * nonzero; a zero value ends with signum 0 and length 1.
   */
  public final void normalize()
  {
    // Drop trailing zero words from the used length
    while (length > 0 && magnitude[--length] == 0)
    {
    }

    // The loop stops one below the word count, so length++ restores it, e.g. {5, 0, 0} with length
    // 3 ends with length 1.
    if (magnitude[length++] == 0) // all words were zero
    {
      signum = 0;
    }
  }

  public BigNumber subtract(BigNumber val)
  {
    int aSign = signum;
    int bSign = val.signum;

    // Handle special cases
    if (bSign == 0)
    {
      return this; // Subtracting 0
    }

    // Special case - result is negation of val
    if (aSign == 0)
    {
      if (bSign != 0)
      {
        // The result shares val's magnitude array.
        return new BigNumber(-bSign, val.length, val.magnitude);
      }
    }

    // 2-word special case
    if (length + val.length == 2)
    {
      // Signed values of at most 2^32-1 in a long cannot overflow when subtracted, e.g. -3 - 4
      // gives -7.
      long aVal = (long) magnitude[0] & 0xFFFFFFFFL;
      long bVal = (long) val.magnitude[0] & 0xFFFFFFFFL;
      if (aSign < 0)
      {
        aVal = -aVal;
      }
      if (bSign < 0)
      {
        bVal = -bVal;
      }
      return valueOf(aVal - bVal);
    }

    // General case
    int sign;
    int intCompare;
    int[] magnitude;
    int lengthDifference = this.length - val.length;

    // Compare magnitudes
    if (lengthDifference != 0)
    {
      intCompare = lengthDifference > 0 ? 1 : -1;
    }
    else
    {
      intCompare = LengthJ.compare(this.magnitude, val.magnitude, this.length);
    }

    // When |this| < |val|, the result takes the opposite of val's sign, e.g. 3 - 10 gives -7 and 3
    // - (-10) gives 13.
    if (intCompare == -1)
    {
      sign = -bSign;
      if (aSign == bSign)
      {
        magnitude = LengthJ.subtract(val.magnitude, val.length, this.magnitude,
            this.length);
      }
      else
      {
        magnitude = LengthJ.add(val.magnitude, val.length, this.magnitude, this.length);
      }
    }
    else
    {
      sign = aSign;
      if (aSign == bSign)
      {
        if (intCompare == 0)
        {
          return valueOf(0);
        }
        magnitude = LengthJ.subtract(this.magnitude, this.length, val.magnitude,
            val.length);
      }
      else
      {
        magnitude = LengthJ.add(this.magnitude, this.length, val.magnitude, val.length);
      }
    }

    BigNumber result = new BigNumber(sign, magnitude.length, magnitude);
    result.normalize();
    return result;
  }

  /**
   * The quotient truncates toward zero and the remainder takes the dividend's sign, e.g. -7 / 2
   * gives {-3, -1}. A zero divisor throws.
   */
  public BigNumber[] divideAndRemainder(BigNumber val) // return BigNumber[] {quotient, remainder}
  {
    int valSign = val.signum;
    if (valSign == 0)
    {
      throw new RuntimeException("BigInteger divide by zero");
    }

    int valLength = val.length;
    int[] valMagnitude = val.magnitude;

    if (valLength == 1) // Special case simple int divisor
    {
      int divisor = valMagnitude[0];
      if (length == 1)
      {
        // Both fit in one word: divide as unsigned longs
        long aVal = magnitude[0] & 0xFFFFFFFFL;
        long bVal = 0xFFFFFFFFL & divisor;
        long longQuotient = aVal / bVal;
        long longRemainder = aVal % bVal;
        long rval = signum < 0 ? -longRemainder : longRemainder;
        return new BigNumber[] { valueOf(signum != valSign ? -longQuotient : longQuotient), valueOf(rval) };
      }

      int aSign = (signum == valSign ? 1 : -1);
      int[] wordQuotient = new int[length];
      int[] wordRemainder = { AnswerTypes.divideArrayByInt(wordQuotient, magnitude, length, divisor) };
      BigNumber qrst = new BigNumber(aSign, length, wordQuotient);
      BigNumber rmst = new BigNumber(signum, 1, wordRemainder);
      qrst.normalize();
      rmst.normalize();
      return new BigNumber[] { qrst, rmst };
    }

    int intCompare = length != valLength ? (length > valLength ? 1 : -1)
        : LengthJ.compare(magnitude, valMagnitude, length);

    if (intCompare < 0)
    {
      // When |this| < |val|, the quotient is zero and the remainder is this instance itself.
      return new BigNumber[] { ZERO, this };
    }

    int aSign = signum;
    //
    // Build the correct sign and magnitude data for
    // the quotient and remainder. Q = X / Y; R = X % Y;
    //
    int length = this.length - valLength + 1;
    int quotientSign = (aSign == valSign ? 1 : -1);

    int quotient[] = new int[length];
    int remainder[] = AnswerTypes.divide(quotient, length, magnitude, this.length, valMagnitude,
        valLength);

    BigNumber rlst = new BigNumber(quotientSign, length, quotient);
    BigNumber rrst = new BigNumber(aSign, valLength, remainder);
    rlst.normalize();
    rrst.normalize();
    return new BigNumber[] { rlst, rrst };
  }

  /**
   * Returns the index of the lowest non-zero word of the magnitude, or -1 if this number is zero.
   */
  public int getLowestSetBit()
  {
    if (lowestSetBitCache == -2)
    {
      int lsb;
      if (signum == 0)
      {
        lsb = -1;
      }
      else
      {
        // Search for lowest order nonzero int
        for (lsb = 0; magnitude[lsb] == 0; lsb++)
          ;
      }
      lowestSetBitCache = lsb;
    }
    return lowestSetBitCache;
  }

  public boolean equals(Object x)
  {
    if (x == this)
    {
      return true;
    }

    if (!(x instanceof BigNumber))
    {
      return false;
    }

    BigNumber xInt = (BigNumber) x;
    if (xInt.signum != signum)
    {
      return false;
    }

    int[] m = magnitude;
    int len = length;
    int[] xm = xInt.magnitude;
    if (len != xInt.length)
    {
      return false;
    }

    for (int i = len - 1; i >= 0; i--)
    {
      if (m[i] != xm[i])
      {
        return false;
      }
    }

    return true;
  }

  public int intValue()
  {
    // Only the low word counts, e.g. 2^32 + 5 gives 5.
    return signum * magnitude[0];
  }

  public BigNumber multiply(BigNumber val)
  {
    if (val.signum == 0 || signum == 0)
    {
      return ZERO;
    }

    return PowerTable.multiply(this, val);
  }

  public BigNumber shiftLeft(int n) // negative n shifts right
  {
    if (n == 0 || signum == 0)
    {
      return this;
    }

    return (n > 0) ? AnswerTypes.shiftLeft(this, n) : AnswerTypes.shiftRight(this, -n);
  }

  /**
   * Mirror of shiftLeft: a negative n shifts left; a zero n or a zero value returns this.
   */
  public BigNumber shiftRight(int n)
  {
    if (n == 0 || signum == 0)
    {
      return this;
    }

    return (n > 0) ? AnswerTypes.shiftRight(this, n) : AnswerTypes.shiftLeft(this, -n);
  }

  public int hashCode()
  {
    int hc = hashCache;
    // A hash of 0, as for ZERO, is recomputed on every call.
    if (hc == 0)
    {
      int hash = 0;
      for (int i = 0; i < length; i++)
      {
        hash = (hash * 33) + (magnitude[i] & 0xFFFFFFFF);
      }
      hc = hashCache = hash * signum;
    }
    return hc;
  }

  public String toString()
  {
    if (signum == 0)
    {
      return "0";
    }

    int pos;
    int radix = 10;
    long longRadix = radix;
    int len = length;

    // A 32-bit word has at most ten decimal digits, so len * 10 bounds the digits with room to
    // spare, e.g. len 2 allows 28 characters.
    int maxDigitLength = len * 10 + 1 + 7; // Estimate num of decimal digits
    char[] buf = new char[maxDigitLength + 1];

    if (len == 1)
    { // Special case for length == 1
      int firstNumber = magnitude[0];
      pos = maxDigitLength;
      // Words at or above 2^31 are negative as int, so they are divided as longs.
      if (firstNumber < 0) // the word is read as unsigned
      {
        long longVal = firstNumber & 0xFFFFFFFFL;
        do
        {
          long result = longVal / longRadix;
          buf[--pos] = (char) ('0' + (int) (longVal - longRadix * result));
          longVal = result;
        }
        while (longVal != 0);
      }
      else
      {
        int int2 = firstNumber;
        do
        {
          int result = int2 / radix;
          buf[--pos] = (char) ('0' + (int2 - radix * result));
          int2 = result;
        }
        while (int2 != 0);
      }
    }
    else
    {
      // Make a copy for repeated divisions
      int[] magnitudeClone = new int[len];
      System.arraycopy(magnitude, 0, magnitudeClone, 0, len);

      int digitLength = maxDigitLength;
      chunks:
      while (true)
      {
        len--;
        long continuingDigits = 0;

        // Divide the copy in place by 10^9; the remainder is the next nine digits
        for (int i = len; i >= 0; i--)
        {
          long longTrialDigit = (continuingDigits << 32) + ((long) magnitudeClone[i] & 0xFFFFFFFFL);

          long result;
          long remainder;
          if (longTrialDigit >= 0L)
          {
            result = longTrialDigit / 1000000000L;
            remainder = longTrialDigit % 1000000000L;
          }
          else
          {
            // unsigned division by halving both dividend and divisor
            long halfTrial = longTrialDigit >>> 1;
            result = halfTrial / 500000000L;
            remainder = (longTrialDigit & 1L) + (halfTrial % 500000000L << 1);
          }
          // The quotient goes back into the word and the remainder carries into the next lower
          // word. A carried remainder below 10^9 keeps the quotient within 32 bits.
          long tmp = (remainder << 32) | (result & 0xFFFFFFFFL);
          magnitudeClone[i] = (int) tmp;
          continuingDigits = (int) (tmp >> 32);
        }

        // Convert the continuingDigits to digits.
        int chunk = (int) continuingDigits;
        pos = digitLength;
        do
        {
          buf[--pos] = (char) ('0' + chunk % radix);
          chunk = chunk / radix;
        }
        while (chunk != 0 && pos != 0);

        // Pad the chunk with 0's to nine digits
        int numZeros = 9 - digitLength + pos;
        // Lower chunks keep their inner zeros, e.g. 42 becomes 000000042; zeros ahead of the top
        // chunk are stripped below.
        for (int i = 0; i < numZeros && pos > 0; i++)
        {
          buf[--pos] = '0';
        }

        // Reduce length to actual length
        for (; magnitudeClone[len] == 0; len--)
        {
          // Only when the whole quotient is zero are all digits written.
          if (len == 0)
          {
            // Strip leading zeros
            while (buf[pos] == '0')
            {
              pos++;
            }
            break chunks;
          }
        }
        len++;
        digitLength = pos;
      }
    }

    if (signum < 0)
    {
      buf[--pos] = '-';
    }

    return StringUtils2.newStringFromChars(buf, pos, maxDigitLength - pos);
  }

  // Parses a decimal string, with an optional leading '-'
  public BigNumber(String val)
  {
    // Null throws NullPointerException and an empty string NumberFormatException; a group that
    // Integer.parseInt rejects also throws NumberFormatException.
    Objects.requireNonNull(val);
    if (val.length() == 0)
    {
      throw new NumberFormatException("Zero length BigInteger");
    }

    int end = val.length();
    int start = 1;
    int digitCount;
    int sign;
    if (val.charAt(0) == '-')
    {
      digitCount = end - 1;
      sign = -1;
    }
    else
    {
      digitCount = end;
      sign = 1;
      start = 0;
    }

    int radix = 10;
    int digitsPerInt = 9; // decimal digits that always fit in one int

    int numWords = digitCount / digitsPerInt;
    int digitIndex = digitCount % digitsPerInt;
    // The word count rounds up when the digits do not split evenly into groups.
    int mag[] = new int[digitIndex != 0 ? numWords + 1 : numWords];

    int multiplyer = 1000000000; // 10^9, the value of one full group
    // The first group takes the left-over digits
    int endBufferPos = (digitIndex == 0 ? digitsPerInt : digitIndex) + start;
    int bufferPos = start;
    int existingDigits = 0;

    while (bufferPos < end)
    {
      int value = Integer.parseInt(val.substring(bufferPos, endBufferPos), radix);

      // Horner's rule: the words so far are multiplied by multiplyer, the group's value is added,
      // and the top word is written at existingDigits.
      int newDigit = PowerTable.multiplyRow(mag, mag, existingDigits, multiplyer);

      // Add the group value in place
      long carry = value & 0xFFFFFFFFL;
      for (int i = 0; (carry != 0) && (i < existingDigits); i++)
      {
        carry += (mag[i] & 0xFFFFFFFFL);
        mag[i] = (int) carry;
        carry >>= 32;
      }
      mag[existingDigits] = newDigit + (int) carry;
      existingDigits++;
      bufferPos = endBufferPos;
      endBufferPos += digitsPerInt;
    }

    // Both "-0" and "000" end with signum 0 after normalize.
    signum = sign;
    length = existingDigits;
    magnitude = mag;

    normalize(); // this method is needed to check for zero
  }
}
