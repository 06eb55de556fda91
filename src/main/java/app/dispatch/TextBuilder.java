/*
 * Static helpers for building description text.
 */
package app.dispatch;

import app.masterdata.Question;

import java.util.Arrays;

/**
 * Builds the descriptions that toString and error messages show.
 */
public final class TextBuilder {

	private TextBuilder() {
	}

	/**
	 * start, begin, create, createBuffer, newBuffer and of all do the same thing: each returns a
	 * new StringBuffer seeded with the text.
	 */
	public static StringBuffer start(String text) {
		return new StringBuffer(text);
	}

	public static StringBuffer begin(String text) {
		return new StringBuffer(text);
	}

	public static StringBuffer create(String text) {
		return new StringBuffer(text);
	}

	public static StringBuffer createBuffer(String text) {
		return new StringBuffer(text);
	}

	public static StringBuffer newBuffer(String text) {
		return new StringBuffer(text);
	}

	public static StringBuffer of(String text) {
		return new StringBuffer(text);
	}

	/**
	 * Appends the bytes, then the label of the next value.
	 */
	public static void appendBytes(byte[] bytes, StringBuffer buf, String next) {
		// Arrays.toString gives "[1, 2]" for bytes 1 and 2, and "null" for a null array.
		buf.append(Arrays.toString(bytes));
		buf.append(next);
	}

	/**
	 * The message, followed by the question that it concerns.
	 */
	public static String appendQuestion(Question question, StringBuilder message) {
		// The question goes through append(Object), so a null question prints "null".
		return message.append(" question=").append(question).toString();
	}
}
