/*
 * Static checks on a question type byte, plus two text helpers; nothing is stored between calls.
 * The type checks compare the byte against fixed codes. sampleText builds a measuring string, and
 * plainText walks an RTF string once, tracking brace depth so that whole destination groups can be
 * dropped.
 */
package app.screens;

/**
 * What a question type implies for its answers and rows, and texts that screens measure or show
 * in place of a value: a sample of a given length, and the plain text of an RTF caption.
 */
public final class ScreenTypes {

    private ScreenTypes() {
    }

    /**
     * Tables that serve as a menu (13, and 37, TableMenuPreloadedScreen): choosing a row answers
     * the question, so the table keeps no current row of its own.
     */
    public static boolean isListType(byte questionType) {
        return questionType == 13 || questionType == 37;
    }

    /**
     * Tables whose rows come with the question (36, TablePreloadedScreen, and 37,
     * TableMenuPreloadedScreen); they show at most the configured number of rows.
     */
    public static boolean isPreloadedType(byte questionType) {
        return questionType == 36 || questionType == 37;
    }

    /** Radio screens (2, 14): their radio answers (value code 37) form groups of one choice. */
    public static boolean usesRadioGroups(byte questionType) {
        return questionType == 2 || questionType == 14;
    }

    /** Menus (5, MenuScreenView, and 6, MenuScreenView2): a tap on an answer answers the question. */
    public static boolean isMenuType(byte questionType) {
        return questionType == 5 || questionType == 6;
    }

    /** Single-select screens (4): one answer is always chosen, the first selectable one at first. */
    public static boolean autoSelectsFirst(byte questionType) {
        return questionType == 4;
    }

    /**
     * A text of length digits, to measure a field of that many characters; empty for none.
     */
    public static String sampleText(byte length) {
        // One '0' per unit of length: 3 gives "000", and zero or a negative length leaves the loop
        // unrun.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append('0');
        }
        return text.toString();
    }

    /**
     * The text of an RTF document without its control words, groups of font and colour tables
     * and braces; \par and \line become line breaks. Text that is no RTF comes back as it is.
     */
    public static String plainText(String rtf) {
        if (rtf == null || !rtf.startsWith("{\\rtf")) {
            return rtf;
        }
        StringBuilder text = new StringBuilder();
        // Brace depth of the group being dropped, or -1 while text is kept; everything up to that
        // group's closing brace is discarded.
        int skipDepth = -1;
        int depth = 0;
        int i = 0;
        int length = rtf.length();
        while (i < length) {
            char c = rtf.charAt(i);
            if (c == '{') {
                depth++;
                i++;
            } else if (c == '}') {
                // The check comes before the decrement, so it matches the depth that was recorded
                // when the group's control word was read.
                if (depth == skipDepth) {
                    skipDepth = -1;
                }
                depth--;
                i++;
            } else if (c == '\\' && i + 1 < length) {
                char next = rtf.charAt(i + 1);
                // An escaped backslash or brace is a literal character, not a group boundary.
                if (next == '\\' || next == '{' || next == '}') {
                    if (skipDepth < 0) {
                        text.append(next);
                    }
                    i += 2;
                } else if (next == '\'' && i + 3 < length) {
                    if (skipDepth < 0) {
                        // The two characters after \' are parsed as a base-16 character code; four
                        // characters are consumed in all.
                        text.append((char) Integer.parseInt(rtf.substring(i + 2, i + 4), 16));
                    }
                    i += 4;
                } else {
                    // A control word is its letters; an optional signed number and one following
                    // space belong to it and are dropped, so "\fs24 " reads as the word fs.
                    int start = ++i;
                    while (i < length && Character.isLetter(rtf.charAt(i))) {
                        i++;
                    }
                    String word = rtf.substring(start, i);
                    while (i < length && (rtf.charAt(i) == '-' || Character.isDigit(rtf.charAt(i)))) {
                        i++;
                    }
                    if (i < length && rtf.charAt(i) == ' ') {
                        i++;
                    }
                    // Example: "{\rtf1{\fonttbl{\f0 X;}}Hi}" sets skipDepth to 2 at fonttbl, drops
                    // "X;", resumes at the closing brace of that depth, and returns "Hi".
                    if (word.equals("fonttbl") || word.equals("colortbl") || word.equals("stylesheet") || word.equals("info") || next == '*') {
                        if (skipDepth < 0) {
                            skipDepth = depth;
                        }
                        if (next == '*') {
                            // For \* the word is empty because '*' is no letter, so reading
                            // resumes just past the '*' and the next control word is read inside
                            // the now-dropped group.
                            i = start + 1;
                        }
                    } else if (skipDepth < 0 && (word.equals("par") || word.equals("line"))) {
                        text.append('\n');
                    } else if (skipDepth < 0 && word.equals("tab")) {
                        text.append('\t');
                    }
                }
            } else {
                // Raw CR and LF in the source are only formatting; line breaks in the result come
                // from \par and \line.
                if (skipDepth < 0 && c != '\r' && c != '\n') {
                    text.append(c);
                }
                i++;
            }
        }
        // Trimming removes leading and trailing whitespace, such as the break left by a final
        // \par.
        return text.toString().trim();
    }
}
