/*
 * Static checks that return null when a definition is acceptable, or else a message. Every message
 * ends with the context from AnswerValidator.describeConstraintContext. checkRange reads the
 * bounds and step from the ¤-separated answer text, then checks the predefined value against those
 * bounds. checkMode checks the colour parts of the value. skipTextValidation turns off the
 * complaints about the text, and skipValidation turns off the check of the value.
 */
package rules;

import app.imagecodec.ColorUtils;
import app.util3.StringUtils2;

import survey.validation.AnswerValidator;

/**
 * The checks of answer definitions that AnswerValidator hands on: the range of slider and stepper
 * answers, and the colours of a status answer. Each returns null when the definition is acceptable,
 * else a message ending in the constraint context.
 */
public class ValidationRules {

    /** The bounds that an answer without its own takes, as the views take them. */
    public static final int LOWEST = -1073741824;
    public static final int HIGHEST = 1073741823;

    /**
     * Constraints 18, 20 and 21: the text is Label[¤minValue[¤maxValue[¤stepSize]]] of whole
     * numbers, the minimum below the maximum and the step at least 1; a predefined value is a whole
     * number between the bounds.
     */
    public static String checkRange(byte constraint, String answerText, String answerValue, boolean skipValidation,
                                    boolean skipTextValidation) {
        // A blank answer text keeps these default bounds for the value check.
        int min = LOWEST;
        int max = HIGHEST;
        if (!StringUtils2.isBlank(answerText)) {
            final String[] parts = StringUtils2.split(answerText, "\u00a4");
            try {
                // Parts that are missing or blank fall back to the defaults. For example,
                // "Speed¤0¤10¤2" gives min 0, max 10 and step 2. "Speed¤5" gives min 5 and max
                // HIGHEST.
                min = parts.length > 1 && !StringUtils2.isBlank(parts[1]) ? Integer.parseInt(parts[1].trim()) : LOWEST;
                max = parts.length > 2 && !StringUtils2.isBlank(parts[2]) ? Integer.parseInt(parts[2].trim()) : HIGHEST;
                final int step = parts.length > 3 && !StringUtils2.isBlank(parts[3]) ? Integer.parseInt(parts[3].trim()) : 1;
                // Equal bounds are rejected too: "Speed¤5¤5" returns the format message.
                if (!skipTextValidation && (min >= max || step < 1)) {
                    return rangeFormat(constraint, answerText, answerValue);
                }
            } catch (NumberFormatException e) {
                if (!skipTextValidation) {
                    return rangeFormat(constraint, answerText, answerValue);
                }
                // Both bounds are reset, because min may already have been parsed before max or
                // the step failed.
                min = LOWEST;
                max = HIGHEST;
            }
        }
        if (!skipValidation && !StringUtils2.isBlank(answerValue)) {
            final int value;
            try {
                // Surrounding spaces are allowed, and any other non-digit text fails.
                value = Integer.parseInt(answerValue.trim());
            } catch (NumberFormatException e) {
                return "The answer value must be a whole number"
                        + AnswerValidator.describeConstraintContext(constraint, answerText, answerValue);
            }
            // Both bounds are inclusive. With "Speed¤0¤10", the value "12" gives "must lie between
            // 0 and 10".
            if (value < min || value > max) {
                return "The answer value must lie between " + min + " and " + max
                        + AnswerValidator.describeConstraintContext(constraint, answerText, answerValue);
            }
        }
        return null;
    }

    /** Constraint 19: the value is Value[¤#rrggbb[¤#rrggbb]], its background and text colour. */
    public static String checkMode(byte constraint, String answerText, String answerValue, boolean skipValidation,
                                   boolean skipTextValidation) {
        if (!skipValidation && !StringUtils2.isBlank(answerValue)) {
            final String[] parts = StringUtils2.split(answerValue, "\u00a4");
            // Part 0 is the value itself and is not checked. Only parts 1 and 2 are checked as
            // colours, and any later parts are ignored.
            for (int i = 1; i < parts.length && i < 3; i++) {
                // A blank colour part is allowed, so "Done¤¤#ffffff" sets only the text colour.
                if (!StringUtils2.isBlank(parts[i]) && !ColorUtils.isValidHexColor(parts[i])) {
                    return "The answer value must conform to the following format Value[¤#rrggbb[¤#rrggbb]]"
                            + AnswerValidator.describeConstraintContext(constraint, answerText, answerValue);
                }
            }
        }
        return null;
    }

    /**
     * Shared by the bound and step failures in checkRange, so both return the same message.
     */
    public static String rangeFormat(byte constraint, String answerText, String answerValue) {
        return "The answer text must conform to the following format Label[¤minValue[¤maxValue[¤stepSize]]]"
                + AnswerValidator.describeConstraintContext(constraint, answerText, answerValue);
    }
}
