package app.crypto;

import java.nio.charset.Charset;

/**
 * A password to be used with the AES Stream
 */
public class PasswordBytes {

	public static final Charset UTF16_CHARSET = Charset.forName("UTF-16");
	public byte[] bytes;

	static {
		Charset.forName("UTF-8");
	}

	@Deprecated
	public PasswordBytes(String password) {
		// The charset is UTF-16, so the bytes begin with a byte-order mark followed by two bytes
		// per UTF-16 unit.
		bytes = password.getBytes(UTF16_CHARSET);
	}
}
