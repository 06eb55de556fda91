/*
 * Reads one boolean for an item index through getIndexFlag.
 */
package accessor;

public interface BooleanIndexReader { boolean getIndexFlag(int idx); }
