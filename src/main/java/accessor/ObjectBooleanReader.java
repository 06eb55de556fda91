package accessor;

/**
 * Returns an untyped object and a flag by index.
 */
public interface ObjectBooleanReader { Object getObjectValue(int idx); boolean getObjectFlag(int idx); }
