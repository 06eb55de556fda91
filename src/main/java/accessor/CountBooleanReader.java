/*
 * Reads an overall count and a boolean per item index.
 */
package accessor;

public interface CountBooleanReader { int getCount(); boolean getCountFlag(int idx); }
