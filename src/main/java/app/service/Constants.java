/*
 * Shared zero-length byte array, implicitly public, static and final.
 */
package app.service;

public interface Constants {
    byte[] EMPTY_BYTES = new byte[0];
}
