/*
 * Adds a text and a short per index to the pair reader.
 */
package accessor;

public interface ShortStringReader extends StringBooleanPairReader { String getShortText(int idx); short getShort(int idx); }
