/*
 * Reads a boolean and an int for the same item index.
 */
package accessor;

public interface BooleanIntReader { boolean getBooleanAt(int idx); int getIntAt(int idx); }
