package app.dataaccess;

import java.util.Enumeration;
import java.util.Hashtable;

public class KeyRegistry {

	public Hashtable entries;
	public Hashtable aliases;
	public Hashtable values;

	/** The ids of the external events that the questions' scripts listen to (SynevelMelRunner). */
	public final Hashtable events = new Hashtable();

	public KeyRegistry() {
		this.entries = new Hashtable();
		this.aliases = new Hashtable();
		this.values = new Hashtable();
	}

	/**
	 * Each key of the given table is stored in values mapped to itself; the source table's values
	 * are ignored and an existing key is simply overwritten.
	 */
	public final void addAllKeys(Hashtable keys) {
		for (Enumeration enumeration = keys.keys(); enumeration.hasMoreElements();) {
			Object key = enumeration.nextElement();
			values.put(key, key);
		}
	}

	public final void register(long id) {
		Long key = new Long(id);
		events.put(key, key);
	}

	public final void unregister(long id) {
		events.remove(new Long(id));
	}
}
