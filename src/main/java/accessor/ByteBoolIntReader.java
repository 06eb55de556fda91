package accessor;

/**
 * Three getters for one index, returning byte, flag and int values.
 */
public interface ByteBoolIntReader { byte getCodeByte(int idx); boolean getCodeFlag(int idx); int getCodeInt(int idx); }
