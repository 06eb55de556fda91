/*
 * Reads one JSON value at a time from a StringCursor into Java objects: strings, Long or Double
 * numbers, Boolean, null, and Hashtables for objects and arrays. readValue skips whitespace and
 * branches on the current character. Punctuation comes back as the sentinel objects below, and the
 * array and object branches compare these by identity to find their separators and ends. State
 * carries between recursive calls in two fields: current holds the lookahead character and
 * lastValue holds the value last returned. Before the first readValue, reader must be set and
 * current must already hold the first input character, because the cursor's next() never returns
 * the character at position zero.
 */
package app.json;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class JsonParser2 {
    public static Map ESCAPES;
    public static final Object OBJECT_END = new Object();
    public static final Object ARRAY_END = new Object();
    public static final Object COLON = new Object();
    public static final Object COMMA = new Object();
    /**
     * One scratch buffer shared by string and number reading; each reader clears it first and
     * turns it into a String before any further read reuses it.
     */
    public StringBuilder buffer = new StringBuilder();
    /**
     * Value most recently returned by readValue, sentinels included; the array and object loops
     * test it to see whether the last read closed them.
     */
    public Object lastValue;
    public StringCursor reader;
    public char current;

    public final void appendChar(char ch) {
        buffer.append(ch);
        advance();
    }

    public final void skipDigits() {
        while (Character.isDigit(current)) {
            appendChar(current);
        }

    }

    /**
     * Returned rather than thrown, so callers write throw invalidCharException(); the message
     * names the current lookahead character.
     */
    public final JsonException invalidCharException() {
        return new JsonException(new StringBuilder("Input string is not well formed JSON (invalid char ")
                .append(current).append(")").toString());
    }

    public final char advance() {
        return current = reader.next();
    }

    public final Object readValue() throws JsonException {
        while (Character.isWhitespace(current)) {
            advance();
        }
        char ch = current;
        Object obj;
        if (ch == '"') {
            advance();
            obj = readString('"');
        } else if (ch == '\'') {
            advance();
            obj = readString('\'');
        } else if (ch == '[') {
            advance();
            // arrays are stored as a table keyed by the element index
            Hashtable table = new Hashtable();
            obj = table;
            int index = 0;
            Object element = readValue();
            // Example [1,2]: 1 is stored under "0", the comma leads to 2 stored under "1", the
            // next separator is ARRAY_END, and the loop goes round and returns at the top check. A
            // trailing comma as in [1,] also ends there, because the element read after the comma
            // is the closing bracket.
            while (true) {
                if (lastValue == ARRAY_END) {
                    // Replaces the ARRAY_END left by this array's closing bracket with the array
                    // itself, so an enclosing array or object loop does not take it as its own
                    // end.
                    lastValue = obj;
                    return obj;
                }
                // Null elements are skipped without using an index, because Hashtable rejects null
                // values; [null,5] stores 5 under "0".
                if (element != null) {
                    table.put(String.valueOf(index), element);
                    index++;
                }
                Object separator = readValue();
                if (separator == COMMA) {
                    element = readValue();
                    continue;
                }
                // Anything other than a comma or a closing bracket after an element ends in an
                // exception.
                if (separator != ARRAY_END) {
                    break;
                }
            }
            throw invalidCharException();
        } else if (ch == ']') {
            obj = ARRAY_END;
            advance();
        } else if (ch == ',') {
            obj = COMMA;
            advance();
        } else if (ch == '{') {
            advance();
            Hashtable table = new Hashtable();
            obj = table;
            Object first = readValue();
            if (first != OBJECT_END) {
                // A key that is not a string fails here with ClassCastException, not
                // JsonException.
                String key = (String) first;
                while (lastValue != OBJECT_END) {
                    // reads the separator after the key without checking it
                    readValue();
                    if (lastValue != OBJECT_END) {
                        Object value = readValue();
                        // Null values are left out for the same Hashtable reason; a repeated key
                        // keeps its last value, because put replaces the earlier one.
                        if (value != null) {
                            table.put(key, value);
                        }
                        // A comma must be followed by a string key. A closing brace sets lastValue
                        // to OBJECT_END, which ends the loop.
                        if (readValue() == COMMA) {
                            Object next = readValue();
                            if (!(next instanceof String)) {
                                throw invalidCharException();
                            }
                            key = (String) next;
                        }
                    }
                }
            }
        } else if (ch == '}') {
            obj = OBJECT_END;
            advance();
        } else if (ch == ':') {
            obj = COLON;
            advance();
        } else if (ch == 't' && advance() == 'r' && advance() == 'u' && advance() == 'e') {
            obj = Boolean.TRUE;
            advance();
        } else if (current == 'f' && advance() == 'a' && advance() == 'l' && advance() == 's' && advance() == 'e') {
            obj = Boolean.FALSE;
            advance();
        } else if (current == 'n' && advance() == 'u' && advance() == 'l' && advance() == 'l') {
            obj = null;
            advance();
        } else {
            if (!Character.isDigit(current) && current != '-') {
                throw invalidCharException();
            }
            // Collects an optional sign, integer digits, an optional fraction and an optional
            // signed exponent; no part needs a digit.
            buffer.setLength(0);
            if (current == '-') {
                appendChar(current);
            }
            skipDigits();
            if (current == '.') {
                appendChar(current);
                skipDigits();
            }
            if (current == 'e' || current == 'E') {
                appendChar(current);
                if (current == '+' || current == '-') {
                    appendChar(current);
                }
                skipDigits();
            }

            // A '.', 'e' or 'E' makes a Double, otherwise the result is a Long: "-12.5e3" gives
            // -12500.0 and "42" gives 42. A lone "-", or an integer beyond long range, throws
            // NumberFormatException from the valueOf call.
            if (buffer.indexOf(".") >= 0 || buffer.indexOf("e") >= 0 || buffer.indexOf("E") >= 0) {
                obj = Double.valueOf(buffer.toString());
            } else {
                obj = Long.valueOf(buffer.toString());
            }
        }

        lastValue = obj;
        return obj;
    }

    /**
     * The caller has already stepped past the opening quote. Reading stops at the unescaped
     * terminator, or at the end marker, so an unterminated string returns what was read. The final
     * advance() steps over the closing quote.
     */
    public final Object readString(char terminator) {
        buffer.setLength(0);
        while (current != terminator && current != '\uFFFF') {
            if (current == '\\') {
                advance();
                if (current == 'u') {
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        char ch = advance();
                        switch (ch) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4)
                                        + (current - '0');
                                break;

                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4)
                                        + (current - 'A' + 10);
                                break;

                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4)
                                        + (current - 'a' + 10);
                                break;
                        }
                    }
                    appendChar((char) value);
                } else {
                    // An escape letter that is not in ESCAPES appends nothing here and does not
                    // advance, so the next pass appends it as a literal: \q yields q.
                    Object ch = ESCAPES.get(new Character(current));
                    if (ch != null) {
                        appendChar(((Character) ch).charValue());
                    }
                }
            } else {
                appendChar(current);
            }
        }
        advance();
        return buffer.toString();

    }

    static {
        ESCAPES = new HashMap();

        ESCAPES.put(new Character('"'), new Character('"'));
        ESCAPES.put(new Character('\''), new Character('\''));
        ESCAPES.put(new Character('\\'), new Character('\\'));
        ESCAPES.put(new Character('/'), new Character('/'));
        ESCAPES.put(new Character('b'), new Character('\b'));
        ESCAPES.put(new Character('f'), new Character('\f'));
        ESCAPES.put(new Character('n'), new Character('\n'));
        ESCAPES.put(new Character('r'), new Character('\r'));
        ESCAPES.put(new Character('t'), new Character('\t'));
    }


}
