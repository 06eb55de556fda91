/*
 * Static rules that turn numeric value, attribute, layout and screen codes into yes-or-no
 * decisions, along with helpers the screens share. Besides the predicates it covers: parsing
 * option values, setting and checking reply text, large-number arithmetic on little-endian int
 * words done through BigInteger, searches up and down the view tree, and building, filtering and
 * merging choice item lists. Apart from the debug flag it keeps no state. The single instance
 * exists only to be passed around.
 */
package config;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import app.json.JsonParser2;
import app.masterdata.Answer;
import app.math.BigNumber;
import app.json.StringCursor;
import app.resolver.Scorer;
import app.style.Point2;
import app.time.CalendarFields;
import app.util3.StringUtils2;
import navigation.PreparedAnswer;
import navigation.PreparedReply;
import options.OptionItem;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The rules on answer, value and screen type codes, and the small helpers that the screens share.
 * Value codes: 2 and 35 integer, 5 decimal, 6, 29 and 38 choice lists, 8 and 13 text, 9 spacer,
 * 33 group header, 37 radio item, 74 route point, 75 map pin. Attribute types 1, 3 and 4 carry a
 * selection mark (1 the multiple one).
 */
public final class AnswerTypes {

    /** Whether the BLE scanner logs its refusals. */
    public static boolean debug = false;

    /** The reply text that marks a selected answer. */
    public static final String MARK = "X";

    /** The Honeywell symbology ids of the linear codes. */
    public static final int[] LINEAR_SYMBOLOGIES = {436273169, 436273156, 436273157, 436277249, 436277250,
            436277254, 436277255, 436281345, 436281347, 436281348, 436285441, 436285443, 436285444, 436289537,
            436293633, 436289541, 436297729, 436232193, 436305921, 436310017, 436314113, 436318209, 436322305,
            436326401, 436330497, 436334593, 436338689, 436342785, 436346881, 436346882, 436346883};

    /** The Honeywell symbology id of the one two-dimensional code the scanner offers. */
    public static final int MATRIX_SYMBOLOGY = 436379649;

    /**
     * It has no fields, so every caller of getDefault gets the same stateless object.
     */
    private static final AnswerTypes DEFAULT = new AnswerTypes();

    private AnswerTypes() {
    }

    /** The shared instance that layouts hand on to the models that ask for these rules. */
    public static AnswerTypes getDefault() {
        return DEFAULT;
    }

    // ---- value codes ----

    public static boolean isDecimalType(byte type) {
        return type == 5;
    }

    public static boolean isNumberType(byte type) {
        return type == 2 || type == 5 || type == 35;
    }

    public static boolean isTextualType(byte type) {
        return type == 8 || type == 13;
    }

    public static boolean isTextInputType(byte type) {
        // Codes 1 to 7 count as text input in addition to 8, 13 and 35. So choice code 6 passes,
        // while spacer 9 and code 29 do not.
        return isTextualType(type) || isNumberType(type) || (type >= 1 && type <= 7);
    }

    public static boolean hasChoices(byte valueCode) {
        return valueCode == 6 || valueCode == 29 || valueCode == 38;
    }

    public static boolean isChoiceField(byte valueCode) {
        return hasChoices(valueCode);
    }

    public static boolean isPickerType(byte type) {
        return hasChoices(type);
    }

    public static boolean isInfoType(byte valueCode) {
        return valueCode == 9;
    }

    /** Spacers and group headers show only when locked. */
    public static boolean isRestrictedType(byte valueCode) {
        return valueCode == 9 || valueCode == 33;
    }

    public static boolean isMapPin(byte valueCode) {
        return valueCode == 75;
    }

    public static boolean isRoutePoint(byte valueCode) {
        return valueCode == 74;
    }

    /** A label is drawn beside the value for text and number cells. */
    public static boolean hasLabel(byte constraint) {
        return isTextualType(constraint) || isNumberType(constraint);
    }

    /** Label and subtext stand beside the value unless the cell is a spacer or a radio item. */
    public static boolean isPairedType(byte constraint) {
        return constraint != 9 && constraint != 37;
    }

    /** An item of the given layout is compact when its value is a selection mark or a choice. */
    public static boolean isCompactType(byte layout, byte constraint) {
        // Both conditions are required: constraint 37 under layout 4, for example, is not compact.
        return layout == 5 && (hasChoices(constraint) || constraint == 37);
    }

    /** A text cell splits into value and value info when both texts are there. */
    public static boolean isTextSplitAllowed(byte constraint, byte columnSizeType, String value, String valueInfo) {
        // Only text codes 8 and 13 with column size type 2 split, and a blank value or info on
        // either side prevents it.
        return isTextualType(constraint) && columnSizeType == 2
                && !StringUtils2.isBlank(value) && !StringUtils2.isBlank(valueInfo);
    }

    public static boolean isAlignable(byte type) {
        return !hasChoices(type) && type != 9;
    }

    // ---- answer and attribute types ----

    public static boolean isSelectable(byte type) {
        return type == 1 || type == 3 || type == 4;
    }

    public static boolean isNotSelectable(byte attributeType) {
        return !isSelectable(attributeType);
    }

    public static boolean isMultiSelect(byte type) {
        return type == 1;
    }

    public static boolean isGroup(byte attributeType) {
        return attributeType == 33;
    }

    public static boolean isGroupType(byte type) {
        return isGroup(type);
    }

    /** A member of a group: any answer but a header, with a group index. */
    public static boolean isInGroup(byte attributeType, byte groupIndex) {
        // A group index of -1 means no group, so even a non-header answer with -1 is outside every
        // group.
        return !isGroup(attributeType) && groupIndex != -1;
    }

    /** Spacers and headers keep their state: a selection on them stays. */
    public static boolean isFixed(byte attributeType) {
        return attributeType == 9 || isGroup(attributeType);
    }

    /** Selection marks report every tap, even one that leaves the value as it was. */
    public static boolean isAlwaysUpdated(byte attributeType) {
        return isSelectable(attributeType);
    }

    public static boolean isChangeTracked(byte type) {
        return isSelectable(type);
    }

    /** Radio items are ordered by client key and rank. */
    public static boolean isKeyOrdered(byte type) {
        return type == 37;
    }

    public static boolean isDesignType(byte type) {
        return type == 32;
    }

    /** Slider (6) and rating (18) questions keep a ratio on their selection answers. */
    public static boolean supportsRatio(byte questionType, byte attributeType) {
        // For example, question 6 with attribute 3 keeps a ratio, while question 6 with attribute
        // 2 or question 5 with attribute 1 does not.
        return (questionType == 6 || questionType == 18) && isSelectable(attributeType);
    }

    /** Layouts 3 and 4 indent the value. */
    public static boolean hasIndent(byte layoutType) {
        return layoutType == 3 || layoutType == 4;
    }

    /** Icon layouts of selection answers take a fixed width. */
    public static boolean isCompact(byte type, byte layoutType) {
        return isSelectable(type) && layoutType == 5;
    }

    // ---- screen types ----

    /** Radio (2, 14) and switch (4) screens choose among answers. */
    public static boolean isChoiceType(byte screenType) {
        return screenType == 2 || screenType == 4 || screenType == 14;
    }

    public static boolean isMultiChoice(byte screenType) {
        return screenType == 4;
    }

    /** Screens whose answers stay hidden (information, 3; web, 12). */
    public static boolean isHiddenType(byte screenType) {
        return screenType == 3 || screenType == 12;
    }

    /** Screens that take no source text: signature, image, web and document screens. */
    public static boolean ignoresSource(byte screenType) {
        switch (screenType) {
            case 9: case 10: case 12: case 16: case 30: case 31: case 32: case 33: case 34:
                return true;
            default:
                return false;
        }
    }

    /** Table screens of type 8 only show their rows. */
    public static boolean isDisplayOnly(byte tableType) {
        return tableType == 8;
    }

    /** Tiles of mode 46 hold selection answers, the others plain ones. */
    public static byte forMode(byte mode) {
        // Every mode other than 46 gives 0, including negative values.
        return mode == 46 ? (byte) 1 : (byte) 0;
    }

    /** The type of a master data answer is its attribute type (6: a list of options). */
    public static byte getType(Answer answer) {
        return answer.attributeType;
    }

    // ---- option values ----

    /**
     * An option value from its stored text, by option type: 0 a flag, 3 and 4 an int code,
     * 5 a long, any other the text itself.
     */
    public static Object parse(int type, String value) {
        switch (type) {
            case 0:
                // How the text becomes a flag is left to StringUtils2.parseLenientBoolean.
                return Boolean.valueOf(StringUtils2.parseLenientBoolean(value));
            case 3:
            case 4:
                // Surrounding spaces are trimmed. Text that is not a number throws
                // NumberFormatException, and null text fails at trim.
                return Integer.valueOf(value.trim());
            case 5:
                return Long.valueOf(value.trim());
            default:
                return value;
        }
    }

    public static boolean isValueChanged(int type, Object recent, Object current) {
        // Null-aware: (null, null) is unchanged, (null, "a") is changed, and equal values compare
        // through equals, so "a" and "a" are unchanged.
        return recent == null ? current != null : !recent.equals(current);
    }

    // ---- replies ----

    public static void select(PreparedAnswer answer, boolean selected) {
        answer.setReplyMarked(selected);
    }

    public static void setSelectionState(PreparedAnswer answer, byte displayMode, byte screenType, byte attributeType,
                                         boolean selected) {
        // Answers of other attribute types keep their reply mark as it was.
        if (isSelectable(attributeType)) {
            answer.setReplyMarked(selected);
        }
    }

    /** A selection answer's reply carries the mark; other replies keep their text. */
    public static void selectReply(PreparedReply reply, byte displayMode, byte questionType, byte attributeType,
                                   boolean leaving) {
        if (isSelectable(attributeType)) {
            reply.replyText = MARK;
        }
    }

    /** Sets the mark on a selected reply and clears an unselected one. */
    public static void applyValue(PreparedReply reply, String text, byte type, byte valueCode, boolean selected) {
        // It always overwrites: an unselected reply loses any text it had, not just a mark.
        reply.replyText = selected ? MARK : null;
    }

    /** A reply without text takes the answer's own text. */
    public static void applyReply(PreparedReply reply, String answerText, Object context, byte valueCode,
                                  boolean replyMode) {
        // Only a null or empty reply is filled; a reply that already has text keeps it.
        if (StringUtils2.isEmpty(reply.replyText)) {
            reply.replyText = answerText;
        }
    }

    /** Returns why the reply does not fit the answer's length limits, or null. */
    public static String validate(byte questionType, PreparedAnswer answer, Object locale) {
        String text = answer.replyText;
        // An empty reply passes, so a required reply has to be checked somewhere else.
        if (StringUtils2.isEmpty(text)) {
            return null;
        }
        // A limit of 0 or less turns that check off. The maximum is checked first: with maxLength
        // 5 and minLength 3, "abcdef" (6 characters) reports the maximum.
        if (answer.maxLength > 0 && text.length() > answer.maxLength) {
            return "The reply is longer than " + answer.maxLength + " characters.";
        }
        if (answer.minLength > 0 && text.length() < answer.minLength) {
            return "The reply is shorter than " + answer.minLength + " characters.";
        }
        return null;
    }

    /**
     * Returns why the answer defines no valid item (a missing or repeated key), or null.
     * answersByKey holds the text of the answer last added under each key (ScreenBase.updateAnswer).
     */
    public static String checkItemDefinition(byte questionType, PreparedAnswer answer, java.util.Hashtable answersByKey) {
        // The client key must be non-empty only when useClientKey is set.
        if (answer.useClientKey && StringUtils2.isEmpty(answer.getClientKey())) {
            return "Its client key is empty.";
        }
        Object known = answersByKey == null ? null : answersByKey.get(answer.getKey());
        // A key seen before is a conflict only when its stored text differs. Adding the same
        // answer again with the same text passes.
        if (known != null && !known.equals(StringUtils2.toStringOrEmpty(answer.getAnswerText()))) {
            return "Its key is not unique.";
        }
        return null;
    }

    // ---- helpers ----

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Only IOException is swallowed; runtime exceptions from close still propagate.
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    public static void logMessage(String message) {
        if (debug) {
            // Nothing is logged unless debug has been set to true.
            Log.i("AnswerTypes", message);
        }
    }

    public static void hideWheels(View... wheels) {
        for (View wheel : wheels) {
            // GONE also removes the wheels from the layout, so they take no space.
            wheel.setVisibility(View.GONE);
        }
    }

    public static String[] split(String text, String delimiter) {
        return StringUtils2.split(text, delimiter);
    }

    public static Object parseJson(String json) {
        JsonParser2 parser = new JsonParser2();
        parser.reader = new StringCursor(json);
        // The parser is primed with the first character before reading. An empty string therefore
        // throws StringIndexOutOfBoundsException rather than returning a value.
        parser.current = json.charAt(0);
        return parser.readValue();
    }

    /** Millimetres to pixels at the given resolution in dots per inch. */
    public static int scale(double millimetres, int resolution) {
        // 25.4 mm per inch: 10 mm at 160 dpi is 10 / 25.4 * 160 = 62.99, which rounds to 63 px.
        return (int) Math.round(millimetres / 25.4 * resolution);
    }

    /** The typed character of a key, or the digit of a numeric key; null for others. */
    public static String keyToString(int keyCode, int unicodeChar) {
        // Digit key codes are checked first, so they give a digit even when unicodeChar is 0.
        // KEYCODE_5 gives '0' + 5, the text "5".
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
            return String.valueOf((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
        }
        // Zero and control characters such as Enter or Tab give null.
        if (unicodeChar > 0 && !Character.isISOControl(unicodeChar)) {
            return String.valueOf((char) unicodeChar);
        }
        return null;
    }

    public static String keyToAnswer(int keyCode, int unicodeChar) {
        return keyToString(keyCode, unicodeChar);
    }

    public static CharSequence textWithIcon(String text, Drawable icon, View view) {
        // Two leading spaces: the image replaces the first one and the second keeps it apart from
        // the text. A null text leaves just the icon and a space.
        SpannableString result = new SpannableString("  " + (text == null ? "" : text));
        // ImageSpan draws the drawable within its bounds, so they must be set to its intrinsic
        // size before use.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        result.setSpan(new ImageSpan(icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return result;
    }

    public static int[] defaultSymbologies() {
        // The returned array is a copy, so callers cannot change the shared one.
        return LINEAR_SYMBOLOGIES.clone();
    }

    public static int[] allSymbologies() {
        // All the linear ids in their order, then the matrix id as the last entry.
        int[] all = new int[LINEAR_SYMBOLOGIES.length + 1];
        System.arraycopy(LINEAR_SYMBOLOGIES, 0, all, 0, LINEAR_SYMBOLOGIES.length);
        all[LINEAR_SYMBOLOGIES.length] = MATRIX_SYMBOLOGY;
        return all;
    }

    /** Whether the date and hour match the rules' own. */
    public static boolean isWithinLimit(CalendarFields rules, int year, int month, int day, int hour) {
        return DateMatcher.matches(rules, year, month, day, hour);
    }

    /**
     * The weights of the label and the value column of a row width wide: the label column fits
     * the widest title in the style (as the scorer measures it) and the padding, the value column
     * takes the rest.
     */
    public static int[] columnWeights(Scorer scorer, String[] titles, Point2 style, int width, int padding) {
        int label = 0;
        for (String title : titles) {
            // The label width is the widest score among the titles. With an empty array only the
            // padding counts.
            label = Math.max(label, scorer.score(title, style));
        }
        label += padding;
        // With titles scoring 80 and 120 and padding 16, the label is 136. A width of 400 leaves
        // 264, and a width of 100 leaves 0, not a negative value.
        return new int[] {label, Math.max(0, width - label)};
    }

    // ---- the arithmetic of BigNumber ----

    /** Divides the words of src by an unsigned divisor into dest; returns the remainder. */
    public static int divideArrayByInt(int[] dest, int[] src, int srcLength, int divisor) {
        // Words are little-endian (index 0 is the least significant), so the division runs from
        // srcLength - 1 down to 0, carrying the remainder into each lower word.
        long rem = 0;
        // The divisor is treated as unsigned 32 bits. A divisor of 0 throws ArithmeticException at
        // the first division.
        long d = divisor & 0xFFFFFFFFL;
        for (int i = srcLength - 1; i >= 0; i--) {
            // Since rem < d < 2^32, temp stays below 2^64, but it can go past the signed range and
            // read as negative.
            long temp = (rem << 32) | (src[i] & 0xFFFFFFFFL);
            long quot;
            if (temp >= 0) {
                quot = temp / d;
                rem = temp % d;
            } else {
                // Above 2^63: halve, divide, and correct the last bit.
                quot = ((temp >>> 1) / d) << 1;
                // Halving keeps the estimate at or below the true quotient, so this remainder is
                // non-negative and at most a few multiples of d. The loop then steps the quotient
                // up until the remainder lies in [0, d).
                rem = temp - quot * d;
                while (rem < 0 || rem >= d) {
                    quot++;
                    rem -= d;
                }
            }
            dest[i] = (int) quot;
        }
        // For src = {7, 1} (2^32 + 7) and divisor 2: the top word gives quotient 0, remainder 1.
        // Then 2^32 + 7 gives 2^31 + 3, remainder 1, so dest = {2^31 + 3, 0} and 1 is returned.
        return (int) rem;
    }

    /** a / b into quot (quotLength words); returns the remainder in bLength words. */
    public static int[] divide(int[] quot, int quotLength, int[] a, int aLength, int[] b, int bLength) {
        // Both operands are read as non-negative. A zero divisor throws ArithmeticException.
        BigInteger[] qr = toBigInteger(1, a, aLength).divideAndRemainder(toBigInteger(1, b, bLength));
        // Only the low quotLength words are kept; higher words of a longer quotient are dropped.
        toWords(qr[0], quot, quotLength);
        int[] remainder = new int[bLength];
        toWords(qr[1], remainder, bLength);
        return remainder;
    }

    public static BigNumber shiftLeft(BigNumber value, int n) {
        return fromBigInteger(toBigInteger(value.signum, value.magnitude, value.length).shiftLeft(n));
    }

    /** Rounds toward negative infinity, as a shift of the two's complement does. */
    public static BigNumber shiftRight(BigNumber value, int n) {
        // For example, -5 shifted right by 1 gives -3, not -2.
        return fromBigInteger(toBigInteger(value.signum, value.magnitude, value.length).shiftRight(n));
    }

    private static BigInteger toBigInteger(int signum, int[] words, int length) {
        // Each word becomes four big-endian bytes with the top word first, which is the magnitude
        // order the BigInteger constructor expects. A length of 0 gives zero.
        byte[] bytes = new byte[length * 4];
        for (int i = 0; i < length; i++) {
            int word = words[length - 1 - i];
            bytes[i * 4] = (byte) (word >>> 24);
            bytes[i * 4 + 1] = (byte) (word >>> 16);
            bytes[i * 4 + 2] = (byte) (word >>> 8);
            bytes[i * 4 + 3] = (byte) word;
        }
        // The sign-magnitude constructor throws NumberFormatException when signum is 0 but some
        // word is non-zero.
        return new BigInteger(signum == 0 ? 0 : signum, bytes);
    }

    private static void toWords(BigInteger value, int[] words, int length) {
        // Only the magnitude is written, so the sign must be carried separately, as fromBigInteger
        // does with signum.
        BigInteger v = value.abs();
        for (int i = 0; i < length; i++) {
            words[i] = v.intValue();
            // Missing high words become 0, and anything above length words is cut off.
            v = v.shiftRight(32);
        }
    }

    private static BigNumber fromBigInteger(BigInteger value) {
        // The number of words is the bit length rounded up to whole words, at least one. So 0
        // takes one word, and 2^32 (33 bits) takes two words, {0, 1}.
        int length = Math.max(1, (value.abs().bitLength() + 31) / 32);
        int[] words = new int[length];
        toWords(value, words, length);
        BigNumber result = new BigNumber(value.signum(), length, words);
        result.normalize();
        return result;
    }

    // ---- views ----

    public static View findAncestor(View view, Class type) {
        // The search begins with the parent, so the view itself is never returned even if it
        // matches. The result is null once the root is passed.
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (type.isInstance(parent)) {
                return (View) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static View findParentOfType(View view, Class type) {
        return findAncestor(view, type);
    }

    public static ScrollView asScrollView(View view) {
        return (ScrollView) findAncestor(view, ScrollView.class);
    }

    /** The first view of the type below the group, searched depth first. */
    public static View findChildOfType(ViewGroup group, Class type) {
        // Children are checked in order, each before its own subtree, so a match near the top of
        // an earlier branch wins over a later sibling.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                return child;
            }
            if (child instanceof ViewGroup) {
                View found = findChildOfType((ViewGroup) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Every view of the type below the group, added to the list (a new one when null). */
    public static List findViews(ViewGroup group, Class type, List found) {
        if (found == null) {
            found = new ArrayList();
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                found.add(child);
            }
            // A matching group is still searched, so matches nested inside other matches are
            // collected too.
            if (child instanceof ViewGroup) {
                findViews((ViewGroup) child, type, found);
            }
        }
        // This is the same list that was passed in, now with the matches appended, or a new list.
        return found;
    }

    /** The scroll view that holds the content: its ancestor, or else its first scroll view child. */
    public static ScrollView findScrollView(ViewGroup content) {
        ScrollView scrollView = asScrollView(content);
        // An enclosing scroll view takes precedence over one inside the content; the result is
        // null if there is neither.
        return scrollView != null ? scrollView : (ScrollView) findChildOfType(content, ScrollView.class);
    }

    public static ScrollView findScrollable(ViewGroup content) {
        return findScrollView(content);
    }

    /**
     * The choices of an answer from its items: each item's key, its value as the text shown
     * (translated through strings when translate is set), chosen when its key is the reply.
     */
    public static OptionItem[] createChoices(byte valueCode, PreparedAnswer answer, app.masterdata.AnswerItem[] items,
                                             String replyText, Hashtable strings, boolean translate, boolean sortByKey) {
        // Null items yield an empty array.
        final int count = items == null ? 0 : items.length;
        final OptionItem[] choices = new OptionItem[count];
        for (int i = 0; i < count; i++) {
            final String key = items[i].key;
            final String text = translate ? StringUtils2.translate(strings, items[i].value) : items[i].value;
            // An item is chosen when its key equals the reply. A null key is never chosen, and
            // several items with the reply's key are all chosen.
            choices[i] = new OptionItem(key, text, items[i].value, key != null && key.equals(replyText), true, sortByKey);
        }
        return choices;
    }

    /**
     * The entries of a drop-down (a table's column) from its items, as createChoices makes them:
     * the item's text (translated through strings when translate is set) over its key, chosen when
     * its key is the reply; an item marked by its flag is highlighted.
     */
    public static app.choice.ChoiceList[] buildChoices(byte valueCode, PreparedAnswer answer, app.masterdata.AnswerItem[] items,
                                                       String replyText, Hashtable strings, boolean translate, boolean vertical) {
        final int count = items == null ? 0 : items.length;
        final app.choice.ChoiceList[] choices = new app.choice.ChoiceList[count];
        for (int i = 0; i < count; i++) {
            final String key = items[i].key;
            final String text = translate ? StringUtils2.translate(strings, items[i].value) : items[i].value;
            // The item's index i goes along as its position, together with the item itself and its
            // voice command flag.
            choices[i] = new app.choice.ChoiceList(text, key, i, key != null && key.equals(replyText), vertical, items[i],
                    items[i].useValueAsVoiceCommand);
        }
        return choices;
    }

    /** The items of a choice that it shows: those with a key, each key once (the first). */
    public static app.masterdata.AnswerItem[] filterOptions(app.masterdata.AnswerItem[] items) {
        final Vector kept = new Vector();
        final Hashtable keys = new Hashtable();
        for (int i = 0; items != null && i < items.length; i++) {
            final String key = items[i] == null ? null : items[i].key;
            // Null items and items with an empty key are dropped. Later items repeating a key are
            // skipped, so keys a, b, a, "" keep a and b in their original order.
            if (!StringUtils2.isEmpty(key) && !keys.containsKey(key)) {
                keys.put(key, key);
                kept.addElement(items[i]);
            }
        }
        final app.masterdata.AnswerItem[] result = new app.masterdata.AnswerItem[kept.size()];
        kept.copyInto(result);
        return result;
    }

    /** The items of a choice with the given ones added: an added item takes the place of the one of its key. */
    public static app.masterdata.AnswerItem[] mergeOptions(app.masterdata.AnswerItem[] items, app.masterdata.AnswerItem[] added) {
        final Vector merged = new Vector();
        final Hashtable addedKeys = new Hashtable();
        for (int i = 0; added != null && i < added.length; i++) {
            if (added[i] != null && added[i].key != null) {
                addedKeys.put(added[i].key, added[i]);
            }
        }
        for (int i = 0; items != null && i < items.length; i++) {
            // Items whose key appears in added are removed here. Items without a key are always
            // kept.
            if (items[i] != null && (items[i].key == null || !addedKeys.containsKey(items[i].key))) {
                merged.addElement(items[i]);
            }
        }
        for (int i = 0; added != null && i < added.length; i++) {
            // Every entry of added is appended after the kept items. So items a, b, c with an
            // added b' give a, c, b', and the replacement moves to the end.
            merged.addElement(added[i]);
        }
        final app.masterdata.AnswerItem[] result = new app.masterdata.AnswerItem[merged.size()];
        merged.copyInto(result);
        return result;
    }
}
