/*
 * Holds three tables; addAllKeys records each key of a given table in values, mapped to itself.
 */
package app.dataaccess;

import java.util.Enumeration;
import java.util.Hashtable;

public class KeyRegistry {

	public Hashtable entries;
	public Hashtable aliases;
	public Hashtable values;

	public KeyRegistry() {
		this.entries = new Hashtable();
		this.aliases = new Hashtable();
		this.values = new Hashtable();
	}

	/**
	 * Only the keys of the argument are read, and its values are ignored; a key already present is
	 * overwritten with itself.
	 */
	public final void addAllKeys(Hashtable keys) {
		for (Enumeration enumeration = keys.keys(); enumeration.hasMoreElements();) {
			Object key = enumeration.nextElement();
			values.put(key, key);
		}
	}
}
