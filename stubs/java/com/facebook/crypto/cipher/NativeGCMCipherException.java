// Stand-in for Conceal 1.x's com.facebook.crypto.cipher.NativeGCMCipherException (the served
// Conceal 2.0.2 has no such class): a failure of the AES-GCM cipher, such as a tag that does not
// verify.
package com.facebook.crypto.cipher;

import java.io.IOException;

public class NativeGCMCipherException extends IOException {

	public NativeGCMCipherException(String message) {
		super(message);
	}

	public NativeGCMCipherException(String message, Throwable cause) {
		super(message, cause);
	}
}
