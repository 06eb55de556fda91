/*
 * Carries a stored variable's name and its joined chunk data as two final fields, set once by the
 * constructor.
 */
package app.legacy;

/**
 * A stored variable (tables GlobalVariable, LocalVariable) as the version 14 store reads it: its
 * name and the joined data of its chunks.
 */
public class ContainerChunk {
    public final String name;
    public final byte[] value;

    public ContainerChunk(String name, byte[] value) {
        this.name = name;
        this.value = value;
    }
}
