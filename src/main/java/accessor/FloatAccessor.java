/*
 * Joins entry, float-lookup and item readers with one float per index.
 */
package accessor;

public interface FloatAccessor extends ByteStringValueReader, app.geometry.FloatLookup, ByteStringObjectReader { float getAccessorFloat(int idx); }
