/*
 * Wraps one public, final, untyped Hashtable that callers fill and read directly.
 */
package app.manager;

import java.util.Hashtable;

public class ParamTable {
	public final Hashtable table = new Hashtable<>();
}
