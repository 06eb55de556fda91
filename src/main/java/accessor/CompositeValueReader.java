/*
 * Combines value, object, flag, code and pair readers; isEnabled forwards to hasFlag.
 */
package accessor;

public interface CompositeValueReader extends ValueReader, ObjectReader, BooleanQueryReader, ByteBoolIntReader, StringBooleanPairReader, ObjectRefReader {

    default boolean isEnabled(int idx) { return hasFlag(idx); }
}
