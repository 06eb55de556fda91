/*
 * Holds one log entry with a fixed sequence number, timestamp and source, plus a payload byte
 * array that can be replaced. Entries are ordered by sequence number.
 */
package app.synevel;

import app.model4.Sortable;

/**
 * A log entry.
 */
public class LogEntry implements Sortable {
    /**
     * The log id
     */
    public final long sequence;
    /**
     * The timestamp
     */
    public final long timestamp;
    /**
     * The source
     */
    public final String source;
    /**
     * The payload
     */
    public byte[] payload;


    public LogEntry(long aTimestamp, String aSource, long aLogId, byte[] aPayload) {
        super();
        this.timestamp = aTimestamp;
        this.source = aSource;
        this.sequence = aLogId;
        this.payload = aPayload;
    }


    /**
     * Orders by sequence only and ignores the timestamp. A null or non-LogEntry argument compares
     * as equal and returns 0.
     */
    @Override
    public int compareTo(Object onOther) {
        if (onOther == null || !(onOther instanceof LogEntry)) return 0;
        LogEntry other = (LogEntry) onOther;
        if (this.sequence > other.sequence) return 1;
        if (this.sequence < other.sequence) return -1;
        return 0;
    }

}
