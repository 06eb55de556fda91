/*
 * Builds a MelVar from a name, kind, timestamp and payload by assigning the inherited fields
 * directly.
 */
package app.codec;

import app.masterdata.MelVar;

/**
 * Data transport object for a MelVar.
 */
public class BinaryRecord extends MelVar {

	public BinaryRecord(String name, short kind, long timestampMillis,
						byte[] payload) {
		this.name = name;
		this.kind = kind;
		this.timestampMillis = timestampMillis;
		this.payload = payload;
	}

}
