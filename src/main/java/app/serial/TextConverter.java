/*
 * Declares a two-way conversion between strings and byte arrays.
 */
package app.serial;

/**
 * Turns the strings of a secured object into bytes before they are encrypted, and back.
 */
public interface TextConverter {

    byte[] toBytes(String text);

    String fromBytes(byte[] data);
}
