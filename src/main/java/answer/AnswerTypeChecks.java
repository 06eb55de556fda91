/*
 * Tells whether an answer item's screen type is one whose answers stay hidden, by asking
 * AnswerTypes.
 */
package answer;

import config.AnswerTypes;

/** Checks on the screen type that an answer item is shown on. */
public class AnswerTypeChecks {

    /**
     * Screens whose answers stay hidden (information and web screens) show no compact answer
     * items.
     */
    public static boolean isSpecialAnswer(byte screenType) {
        return AnswerTypes.isHiddenType(screenType);
    }
}
