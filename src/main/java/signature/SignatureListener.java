package signature;

/**
 * The screen that hosts a signature drawing area.
 */
public interface SignatureListener {
}
