/*
 * Static helpers over int states numbered from 1: two equality tests, a conversion to a position
 * counted from 0, and an array listing every state of a kind.
 */
package util;

/**
 * Helpers for states that the program keeps as plain ints numbered from 1 (orientations, connection
 * states, density buckets) instead of enum objects.
 */
public final class BitUtils {

    /**
     * The private constructor keeps the class from being instantiated.
     */
    private BitUtils() {
    }

    /** Whether two such states are the same one. */
    public static boolean matches(int state, int other) {
        return state == other;
    }

    /** Whether two such states are the same one. */
    public static boolean isSame(int state, int other) {
        return state == other;
    }

    /** The position of a state among its kind: the first state (1) is at 0. */
    public static int ordinal(int state) {
        // State 3 gives position 2; the state is not checked to be at least 1.
        return state - 1;
    }

    /** Every state of a kind that has {@code count} of them: 1, 2, ..., count. */
    public static int[] newIntArray(int count) {
        // A count of 0 gives an empty array, and a negative count makes the array creation throw
        // NegativeArraySizeException.
        int[] states = new int[count];
        for (int i = 0; i < count; i++) {
            states[i] = i + 1;
        }
        return states;
    }
}
