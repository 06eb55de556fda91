/*
 * Reads one int that takes no index, through getInt.
 */
package accessor;

public interface IntReader { int getInt(); }
