/*
 * Checks resolvers built by DecryptSuccess against the JDK's own cipher and against a passthrough.
 * The first test pins CipherSpecA's transform to AES in OFB mode without padding, keyed with the
 * 16-byte key and an IV folded to one block, and shows that the same call both seals and opens.
 * The second round-trips an IV-prefixed value under CipherSpecF and checks that NoDecryptResult
 * hands its input back unchanged.
 */
package cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resolver that decrypts the server's masterdata and synevel fields once a stored key verifies. */
@RunWith(RobolectricTestRunner.class)
public class DecryptSuccessTest {

    /**
     * Sixteen ASCII bytes, so an AES-128 key; the second test lengthens it to 32 with copyOf,
     * which appends zero bytes.
     */
    private final byte[] key = "0123456789abcdef".getBytes();

    @Test
    public void modeOneIsAesOutputFeedbackFromTheFoldedIv() throws Exception {
        byte[] plain = "Masterdata filter text that spans three AES blocks".getBytes("UTF-8");
        // The IV bytes run from 1 to 20, so folding gives folded[0] = 1 ^ 17 = 16, and likewise 16
        // for each of the next three bytes.
        byte[] iv = new byte[20];
        for (int i = 0; i < iv.length; i++) {
            iv[i] = (byte) (i + 1);
        }
        ActionResolver resolver = new DecryptSuccess(new CipherSpecA(), key);
        byte[] sealed = resolver.transform(plain, iv);

        // A 20-byte IV folds into one block: its last 4 bytes are XORed onto the first 4.
        byte[] folded = Arrays.copyOf(iv, 16);
        for (int i = 16; i < 20; i++) {
            folded[i - 16] ^= iv[i];
        }
        // OFB XORs a keystream made from the IV onto the data, so the 50-byte text comes back as
        // 50 bytes, and a second transform with that IV restores it.
        Cipher ofb = Cipher.getInstance("AES/OFB/NoPadding");
        ofb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(folded));
        assertArrayEquals(ofb.doFinal(plain), sealed);

        assertEquals("Masterdata filter text that spans three AES blocks", resolver.transformToString(sealed, iv));
        // Another 16-byte IV gives another keystream, so the sealed bytes do not open back to
        // plain.
        assertFalse(Arrays.equals(plain, resolver.transform(sealed, new byte[16])));
    }

    @Test
    public void ivPrefixedValuesRoundTripAndPassthroughKeepsData() {
        ActionResolver resolver = new DecryptSuccess(new CipherSpecF(), Arrays.copyOf(key, 32));
        byte[] salt = {9, 9};
        byte[] iv = {1, 2, 3, 4};
        // The 4 IV bytes lead the output, and decryptIvPrefixed is given that length, 4, to split
        // them off again.
        byte[] sealed = resolver.applyWithIv("reply".getBytes(), salt, iv);
        assertArrayEquals(iv, Arrays.copyOf(sealed, 4));
        assertArrayEquals("reply".getBytes(), resolver.decryptIvPrefixed(sealed, salt, 4));

        ActionResolver none = new NoDecryptResult();
        assertTrue(none.isPassthrough());
        assertArrayEquals(sealed, none.decryptIvPrefixed(sealed, salt, 4));
    }
}
