/*
 * Round-trips data through the encrypting and decrypting streams of CipherStreamFactory, using a
 * SecretProvider that returns a fixed 16-byte key and a 12-byte IV. It checks the sealed layout,
 * and checks that a flipped bit, a wrong password or an unknown version is refused with
 * IOException.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.crypto.keys.SecretProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AES-GCM file streams that document storage encrypts its files with. */
@RunWith(RobolectricTestRunner.class)
public class CipherStreamFactoryTest {

    private final byte[] key = new byte[16];
    private final SecretProvider secrets = new SecretProvider() {
        @Override
        public byte[] getKey() {
            return key;
        }

        @Override
        public byte[] getIv() {
            return new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        }
    };
    private final CipherStreamFactory factory = new CipherStreamFactory(secrets, null);

    private byte[] encrypt(byte[] plain, String password) throws Exception {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        OutputStream out = factory.encrypt(sink, new PasswordBytes(password), new byte[1000]);
        out.write(plain);
        // The stream is closed before sink is read, so everything it holds back has been written.
        out.close();
        return sink.toByteArray();
    }

    private byte[] decrypt(byte[] sealed, String password) throws Exception {
        InputStream in = factory.decrypt(new ByteArrayInputStream(sealed), new PasswordBytes(password));
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // A buffer of 777 bytes does not divide 10000, so the last read comes back short.
        byte[] buf = new byte[777];
        for (int n; (n = in.read(buf)) != -1; ) {
            plain.write(buf, 0, n);
        }
        return plain.toByteArray();
    }

    @Test
    public void encryptedFileDecryptsToItsContent() throws Exception {
        byte[] plain = new byte[10000];
        for (int i = 0; i < plain.length; i++) {
            plain[i] = (byte) (i * 7);
        }
        byte[] sealed = encrypt(plain, "pw");
        // version, cipher id, 12-byte IV, ciphertext, 16-byte tag
        assertEquals(1, sealed[0]);
        assertEquals(1, sealed[1]);
        // For 10000 plain bytes this is 2 + 12 + 10000 + 16 = 10028 bytes; the ciphertext is
        // exactly as long as the plain text.
        assertEquals(2 + 12 + plain.length + 16, sealed.length);
        assertArrayEquals(plain, decrypt(sealed, "pw"));
    }

    @Test
    public void alteredDataOrAnotherPasswordIsRefused() throws Exception {
        byte[] sealed = encrypt("document".getBytes("UTF-8"), "pw");
        byte[] altered = Arrays.copyOf(sealed, sealed.length);
        // Flips one bit at offset 16, which is past the 14-byte header and inside the 8 bytes of
        // ciphertext.
        altered[16] ^= 1;
        for (Object[] c : new Object[][] {{altered, "pw"}, {sealed, "other"}}) {
            try {
                decrypt((byte[]) c[0], (String) c[1]);
                fail("accepted " + c[1]);
            } catch (IOException expected) {
            }
        }
        // Changing only the version byte must also be refused.
        sealed[0] = 2;
        try {
            decrypt(sealed, "pw");
            fail("accepted version 2");
        } catch (IOException expected) {
        }
    }
}
