/*
 * Holds one counter row of the sync screen: the key and label are fixed, while the value can be
 * replaced in place as the round goes on.
 */
package app.sync;

/**
 * One counter row of the sync screen: its key, the value shown and its title.
 */
public class SyncIndicatorInfo {

	/**
	 * Keys 0 to 11 are boxed through Byte.valueOf, which caches every byte value, so the same key
	 * always yields the same instance.
	 */
	public static final Byte ATTEMPTS = Byte.valueOf((byte) 0);
	public static final Byte UPLOADS = Byte.valueOf((byte) 1);
	public static final Byte DOWNLOADS = Byte.valueOf((byte) 2);
	public static final Byte DELETES = Byte.valueOf((byte) 3);
	public static final Byte ERRORS = Byte.valueOf((byte) 4);
	public static final Byte TRANSFER_TOTAL = Byte.valueOf((byte) 5);
	public static final Byte RECEIVED = Byte.valueOf((byte) 6);
	public static final Byte SENT = Byte.valueOf((byte) 7);
	public static final Byte SKIPPED = Byte.valueOf((byte) 8);
	public static final Byte EVENTS = Byte.valueOf((byte) 9);
	public static final Byte TOTAL = Byte.valueOf((byte) 10);
	public static final Byte BYTES = Byte.valueOf((byte) 11);

	public final Byte key;
	public String value;
	public final String label;

	public SyncIndicatorInfo(Byte key, String value, String label) {
		this.key = key;
		this.value = value;
		this.label = label;
	}
}
