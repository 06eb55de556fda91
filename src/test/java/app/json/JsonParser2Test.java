/*
 * Checks JsonParser2 reading objects, arrays, numbers, escapes and single-quoted strings, and
 * rejecting malformed input. Objects and arrays both come back as Hashtables, with arrays keyed by
 * index strings.
 */
package app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The JSON reader behind the data that external events hand to a question (AnswerTypes.parseJson). */
@RunWith(RobolectricTestRunner.class)
public class JsonParser2Test {

    /**
     * The reader and its current character are primed by hand before readValue. An empty string
     * would throw from charAt(0).
     */
    private static Object parse(String json) {
        JsonParser2 parser = new JsonParser2();
        parser.reader = new StringCursor(json);
        parser.current = json.charAt(0);
        return parser.readValue();
    }

    @Test
    public void readsObjectsArraysNumbersAndEscapes() {
        Hashtable value = (Hashtable) parse("{\"name\": \"A\\u00e4\\n\", \"n\": -12, \"d\": 2.5e1,"
                + " \"list\": [1, null, true], \"none\": null}");

        assertEquals("A\u00e4\n", value.get("name"));
        // Integers come back as Long. A number with an exponent comes back as Double: 2.5e1 gives
        // 25.0.
        assertEquals(Long.valueOf(-12), value.get("n"));
        assertEquals(Double.valueOf(25.0), value.get("d"));
        Hashtable list = (Hashtable) value.get("list");
        assertEquals(Long.valueOf(1), list.get("0"));
        // The null element is skipped without using up an index, so true is stored under "1".
        assertEquals(Boolean.TRUE, list.get("1"));
        // Members whose value is null are left out of the object.
        assertFalse(value.containsKey("none"));
    }

    @Test
    public void readsAnEscapedQuoteInASingleQuotedString() {
        // Single-quoted strings are accepted, and \' inside them gives a plain quote.
        Hashtable list = (Hashtable) parse("['it\\'s', 2]");
        assertEquals("it's", list.get("0"));
        assertEquals(Long.valueOf(2), list.get("1"));
    }

    @Test
    public void rejectsBrokenInput() {
        try {
            // A missing comma and an unknown token both throw JsonException.
            parse("[1 2]");
            fail();
        } catch (JsonException expected) {
        }
        try {
            parse("{\"a\": @}");
            fail();
        } catch (JsonException expected) {
        }
    }
}
