/*
 * Reads a per-index boolean named isEnabled; MixedReader and StringByteReader inherit it.
 */
package accessor;

public interface BooleanReader { boolean isEnabled(int idx); }
