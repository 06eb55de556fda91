/*
 * Holds one data container read from the store as four final fields; the constructor keeps its
 * second argument as index and its third as sequence.
 */
package app.legacy;

/**
 * A stored data container (table DataContainer) as the version 14 store reads it.
 */
public class ContainerData {
    public final String name;
    public final short index;
    public final long sequence;
    public final byte[] value;

    public ContainerData(String name, short uploadPrio, long creationTimestamp, byte[] compressedData) {
        this.name = name;
        this.index = uploadPrio;
        this.sequence = creationTimestamp;
        this.value = compressedData;
    }
}
