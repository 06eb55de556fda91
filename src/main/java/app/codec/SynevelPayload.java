/*
 * Builds a Synevel either by copying another one or by storing six raw values in inherited fields
 * whose names differ from the parameter names.
 */
package app.codec;

import app.masterdata.Synevel;

/**
 * Implementing a synevel
 */
public class SynevelPayload extends Synevel {

	public SynevelPayload(int objectid, int sendCount, byte[] encoded,
						  byte compressed, byte[] metadataChecksum, long senderId) {
		this.muid = objectid;
		this.count = sendCount;
		this.header = encoded;
		this.flags = compressed;
		this.packed = metadataChecksum;
		this.serial = senderId;
	}

	public SynevelPayload(Synevel other) {
		super(other);
	}

}
