/*
 * Tests ScreenSearchHelper.searchElementIndices on three fixed answers. The call returns the
 * indices of the matching answers as an Integer array. The tests vary the search text, the
 * case-sensitivity flag and the trailing byte arguments to show whether matching ignores case,
 * whether it looks for the text anywhere or only at the start, and whether the hint is searched.
 * An empty search returns every index.
 */
package screen;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.masterdata.Answer;
import navigation.PreparedAnswer;

/** The search of a question's answers, as SynevelQuestionState runs it for a search event. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSearchHelperTest {

    /**
     * Each answer gets a text and a subText hint, with zeroed margins and paddings.
     */
    private static PreparedAnswer answer(String text, String hint) {
        Answer a = new Answer();
        a.answerText = text;
        a.subText = hint;
        a.margins = new Byte[] {0, 0, 0, 0};
        a.paddings = new Byte[] {0, 0, 0, 0};
        return new PreparedAnswer((byte) 0, a, false);
    }

    /**
     * Only Banana has a hint; the other two answers have empty hints.
     */
    private static final PreparedAnswer[] ANSWERS = {
            answer("Apple", ""), answer("Banana", "fruit"), answer("Pineapple", "")};

    @Test
    public void searchMatchesTextIgnoringCaseAndEmptySearchKeepsAll() {
        // " APPLE " ignores both the spaces around it and the case, and it matches anywhere in the
        // text, so it finds Apple at 0 and Pineapple at 2.
        assertArrayEquals(new Integer[] {0, 2},
                ScreenSearchHelper.searchElementIndices(ANSWERS, null, " APPLE ", false, (byte) 0, (byte) 0, (byte) 0));
        assertArrayEquals(new Integer[] {0, 1, 2},
                ScreenSearchHelper.searchElementIndices(ANSWERS, null, "", false, (byte) 0, (byte) 0, (byte) 0));
    }

    @Test
    public void caseSensitiveSearchAndStartsWithMode() {
        // With case sensitivity on, "APPLE" finds nothing; with the mode byte set to 1, "pine"
        // matches only the answer that begins with it.
        assertArrayEquals(new Integer[] {},
                ScreenSearchHelper.searchElementIndices(ANSWERS, null, "APPLE", true, (byte) 0, (byte) 0, (byte) 0));
        assertArrayEquals(new Integer[] {2},
                ScreenSearchHelper.searchElementIndices(ANSWERS, null, "pine", false, (byte) 1, (byte) 0, (byte) 0));
    }

    @Test
    public void hintIsSearchedOnlyInHintModes() {
        // With the last byte at 0, "fruit" finds nothing; with 5, it finds Banana at index 1
        // through its hint.
        assertArrayEquals(new Integer[] {},
                ScreenSearchHelper.searchElementIndices(ANSWERS, null, "fruit", false, (byte) 0, (byte) 0, (byte) 0));
        assertArrayEquals(new Integer[] {1},
                ScreenSearchHelper.searchElementIndices(ANSWERS, null, "fruit", false, (byte) 0, (byte) 0, (byte) 5));
    }
}
