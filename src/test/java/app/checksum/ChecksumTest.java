/*
 * Checks Checksum.adjust, which steps a value to the next point of a grid given by an origin and a
 * step, and checks that Checksum.compute and matches tell secrets apart.
 */
package app.checksum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stepper's grid and the checksum of a registration secret. */
public class ChecksumTest {

    @Test
    public void steppingMovesToTheNextPointOfTheGrid() {
        assertEquals(15, Checksum.adjust(10, 0, 5, true));
        assertEquals(5, Checksum.adjust(10, 0, 5, false));
        // From 12 on the grid 0, 5, 10, 15, stepping up gives 15 and stepping down gives 10. From
        // 5 on the grid 2, 5, 8, stepping up gives 8.
        assertEquals(15, Checksum.adjust(12, 0, 5, true));
        assertEquals(10, Checksum.adjust(12, 0, 5, false));
        assertEquals(8, Checksum.adjust(5, 2, 3, true));
    }

    @Test
    public void theSecretChecksumIsStableAndTellsSecretsApart() {
        assertEquals(Checksum.compute("secret"), Checksum.compute("secret"));
        assertNotEquals(Checksum.compute("secret"), Checksum.compute("Secret"));
        // Two nulls match each other, but 1L does not match null.
        assertTrue(Checksum.matches(null, null));
        assertFalse(Checksum.matches(1L, null));
    }
}
