/*
 * Reads a text and a boolean as a pair for one index.
 */
package accessor;

public interface StringBooleanPairReader { String getPairText(int idx); boolean getPairFlag(int idx); }
