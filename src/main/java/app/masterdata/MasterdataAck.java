/*
 * Holds one row as public final fields set once by the constructor, so it cannot change after
 * construction.
 */
package app.masterdata;

/**
 * One row of the MasterdataAck table: the timestamp that a pool group had before a masterdata
 * download and the one the download brought, which the next upload acknowledges.
 */
public class MasterdataAck {

	public final long poolId;
	public final String poolGroup;
	public final long timestamp;
	public final long ackTimestamp;
	/**
	 * Stored as given; the constructor does not derive it from the timestamps.
	 */
	public final boolean needsAck;

	public MasterdataAck(long poolId, String poolGroup, long timestamp, long ackTimestamp, boolean needsAck) {
		this.poolId = poolId;
		this.poolGroup = poolGroup;
		this.timestamp = timestamp;
		this.ackTimestamp = ackTimestamp;
		this.needsAck = needsAck;
	}
}
