/*
 * Base of query conditions. A subclass must append the values in h in the same order in which j
 * writes the marks.
 */
package app.query;

import java.util.Vector;

/**
 * A condition of a masterdata query: j writes its SQL text with "?" marks (or, for toString, the
 * values inline) and h appends the values that bind those marks, in the same order.
 */
public abstract class Condition {
	public abstract void h(Vector vals);

	public abstract String j(boolean toString);
}
