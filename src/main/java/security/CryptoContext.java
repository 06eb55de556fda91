/*
 * The TextConverter for secured values: strings become UTF-8 bytes before encryption, and
 * decrypted bytes become strings again with trailing zero bytes removed.
 */
package security;

import app.serial.TextConverter;
import app.util3.StringUtils2;

/**
 * Turns the strings of a secured value into UTF-8 bytes before they are encrypted, and decrypted
 * bytes back into strings (trailing zero bytes dropped).
 */
public class CryptoContext implements TextConverter {

	@Override
	public byte[] toBytes(String text) {
		return StringUtils2.utf8Bytes(text);
	}

	@Override
	public String fromBytes(byte[] data) {
		return StringUtils2.trimmedUtf8String(data);
	}
}
