/*
 * Reads string and int arrays plus single text, flag and int values per index.
 */
package accessor;

public interface StringArrayValueReader { String[] getStrings(int idx); String getArrayText(int idx); boolean getArrayFlag(int idx); int getArrayInt(int idx); boolean getArrayState(int idx); int[] getInts(int idx); }
