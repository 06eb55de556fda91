/*
 * Reads one boolean flag that takes no index, through isFlagged.
 */
package accessor;

public interface BooleanFlagReader { boolean isFlagged(); }
