/*
 * Returns a string for an index and a query string, and an OptionItem array per index.
 */
package accessor;

public interface StringArrayReader { String resolveText(int idx, String query); options.OptionItem[] getOptions(int idx); }
