package accessor;

/**
 * Returns an untyped object and a flag by index.
 */
public interface ObjectBooleanReader { Object getObjectValue(int idx); boolean getObjectFlag(int idx);

    // The image of a chart or bitmap list item.
    default Object getImage(int idx) { return getObjectValue(idx); }

    default boolean isIconVisible(int idx) { return getObjectFlag(idx); }
}
