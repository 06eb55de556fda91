/*
 * Calls AnswerValidator.validateAnswerConstraint with a format byte, a constraint byte, an answer
 * text and an answer value. A null result means the answer is accepted; any other result is a
 * message, matched by its opening words. Texts and values join their fields with the U+00A4
 * currency sign. The cases cover slider ranges and whole numbers, colour codes of states and tags,
 * input box values, trigger and replacement pairs, and an unknown constraint.
 */
package survey.validation;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks of answer definitions that a survey applies before it takes an answer. */
@RunWith(RobolectricTestRunner.class)
public class AnswerValidatorTest {

    /**
     * Passes a null item array and the flags false, false, true. Every case shares these except
     * the tag case, which builds its own call.
     */
    static String check(int format, int constraint, String text, String value) {
        return AnswerValidator.validateAnswerConstraint((byte) format, (byte) constraint, text, value, null, false, false, true);
    }

    @Test
    public void sliderAnswersKeepTheirValueWithinTheirRange() {
        assertNull(check(5, 18, "Speed\u00a40\u00a410\u00a42", "4"));
        // The text gives the fields 0, 10 and 2, so a value of 4 passes and 12 is rejected for
        // lying above 10.
        assertTrue(check(5, 18, "Speed\u00a40\u00a410\u00a42", "12").startsWith("The answer value must lie between 0 and 10"));
        assertTrue(check(5, 20, "Count\u00a40\u00a410", "4.5").startsWith("The answer value must be a whole number"));
        assertTrue(check(9, 21, "Count\u00a410\u00a40", "").startsWith("The answer text must conform"));
    }

    @Test
    public void statusAndTagColoursAreHexColours() {
        // A name followed by two six-digit # colours passes, while a colour word in their place
        // does not.
        assertNull(check(5, 19, "State", "open\u00a4#00ff00\u00a4#000000"));
        assertTrue(check(5, 19, "State", "open\u00a4green").startsWith("The answer value must conform"));
        // Here the items come as an array and the value is null; the second item's colour has five
        // hex digits instead of six, which brings the message.
        assertTrue(AnswerValidator.validateAnswerConstraint((byte) 5, (byte) 22, "Tags", null,
                new String[] {"a\u00a4#123456", "b\u00a4#12345"}, false, false, true).startsWith("The value for the answer item value"));
    }

    @Test
    public void inputBoxesAndTriggersFollowTheirFormats() {
        assertNull(check(5, 23, "Code\u00a42\u00a43,2", "abc\u00a4de"));
        // With the same text, "abc¤de" passes but "abc¤d", whose second part is one letter
        // shorter, does not.
        assertTrue(check(5, 23, "Code\u00a42\u00a43,2", "abc\u00a4d").startsWith("The predefined value for the input boxes item is not valid since"));
        assertTrue(check(5, 24, "Pin\u00a41\u00a42", "x1").startsWith("The predefined value for the input boxes item contains"));
        // A text of two numbers joined by a colon and a value of a file name and two numbers pass.
        // A word in place of the second coordinate is reported as TriggerValue, and a word in
        // place of the first number as ReplacementValue.
        assertNull(check(35, 55, "48.1:11.5", "file:a.png\u00a41.5\u00a43"));
        assertTrue(check(35, 55, "48.1:east", "a.png\u00a41.5\u00a43").startsWith("TriggerValue"));
        assertTrue(check(35, 55, "48.1:11.5", "file:a.png\u00a4big\u00a43").startsWith("ReplacementValue"));
        // Constraint 60 under format 35 is answered as an invalid constraint, not as a null.
        assertTrue(check(35, 60, "x", "y").startsWith("Invalid constraint"));
    }
}
