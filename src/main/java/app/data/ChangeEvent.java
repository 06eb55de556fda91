/*
 * Immutable record of one answer change, read through getters that return it boxed or as text.
 */
package app.data;

/**
 * A value given to one answer of a question (answerId, clientKey), with the bytes that came with
 * it (an image, a signature) in origin, or null.
 */
public class ChangeEvent {
  public final short answerId;
  public final String clientKey;
  public final String value;
  public final byte[] origin;

  public ChangeEvent(short answerId, String clientKey, String value) {
    // The three-argument form carries no bytes.
    this(answerId, clientKey, value, null);
  }

  public ChangeEvent(short answerId, String clientKey, String value, byte[] origin) {
    this.answerId = answerId;
    this.clientKey = clientKey;
    this.value = value;
    this.origin = origin;
  }

  public Short getAnswerId() {
    // Boxed from the primitive field on each call.
    return Short.valueOf(answerId);
  }

  public String getValue() {
    return value;
  }

  /**
   * Returns the same string as getValue; both return value.
   */
  public String getText() {
    return value;
  }
}
