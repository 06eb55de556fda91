package buffer;

/**
 * The SHA-256 digest (HashDigest) under the name that the key stream generator uses.
 */
public class HashPrototype extends HashDigest {
}
