/*
 * Reads one boolean for an item index through getBoolean.
 */
package accessor;

public interface BooleanValueReader { boolean getBoolean(int idx); }
