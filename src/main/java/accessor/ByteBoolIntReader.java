package accessor;

/**
 * Three getters for one index, returning byte, flag and int values.
 */
public interface ByteBoolIntReader { byte getCodeByte(int idx); boolean getCodeFlag(int idx); int getCodeInt(int idx);

    // The background of an attachment or text item.
    default boolean hasBackground(int idx) { return getCodeFlag(idx); }

    default int getBackgroundColor(int idx) { return getCodeInt(idx); }

    default byte getBorderStyle(int idx) { return getCodeByte(idx); }
}
