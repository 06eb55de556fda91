/*
 * Reads a string and a boolean for one item index.
 */
package accessor;

public interface StringBooleanReader { String getStringValue(int idx); boolean getBooleanValue(int idx); }
