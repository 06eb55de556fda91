/*
 * Tests two static helpers of ScreenTypes: plainText, which reduces an RTF caption to its visible
 * text, and sampleText, which builds a filler string of a given length.
 */
package app.screens;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The texts that table screens measure and show for RTF captions. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTypesTest {

    @Test
    public void rtfCaptionLosesTablesControlWordsAndBraces() {
        String rtf = "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}{\\colortbl;\\red255\\green0\\blue0;}"
                + "\\f0\\cf1 Total \\{net\\}\\par M\\'fcnchen}";
        // Trace: the font and colour tables vanish, and \f0 and \cf1 drop together with their
        // trailing space. \{ and \} become literal braces, \par becomes a newline and the hex
        // escape \'fc becomes ü.
        assertEquals("Total {net}\nM\u00fcnchen", ScreenTypes.plainText(rtf));
    }

    @Test
    public void plainCaptionStaysAsItIs() {
        assertEquals("Total {net}", ScreenTypes.plainText("Total {net}"));
        // Text without an RTF header passes through unchanged, braces included, and null gives
        // null.
        assertEquals(null, ScreenTypes.plainText(null));
    }

    @Test
    public void sampleHasTheGivenLength() {
        assertEquals("0000", ScreenTypes.sampleText((byte) 4));
        // A length of zero gives the empty string.
        assertEquals("", ScreenTypes.sampleText((byte) 0));
    }
}
