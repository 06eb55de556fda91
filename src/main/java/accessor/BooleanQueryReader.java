/*
 * Reads a boolean per item index; several readers forward isEnabled to hasFlag.
 */
package accessor;

public interface BooleanQueryReader { boolean hasFlag(int idx);
}
