package buffer;

/**
 * The SHA-1 digest (Digest) under the name that the legacy data migration uses.
 */
public class BufferState extends Digest {
}
