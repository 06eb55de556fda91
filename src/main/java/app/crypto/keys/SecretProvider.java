/*
 * Contract for key material, with failures reported as DirectionsException.
 */
package app.crypto.keys;

import app.directions.DirectionsException;

/**
 * Hands out the key of the file cipher and a fresh IV for each encrypted file.
 */
public interface SecretProvider {

	byte[] getKey() throws DirectionsException;

	byte[] getIv() throws DirectionsException;
}
