/*
 * Holds one recorded error: its time, code, message, class name, severity, module and document
 * ids, retry count and two trace line arrays. Records are ordered by time. A record is built
 * either empty by the no-argument constructor or from an ErrorEntry, and toString renders every
 * field under a short tag for logging.
 */
package app.synevel;

import app.model4.Sortable;
import app.codec.ErrorEntry;

/**
 * A recorded error.
 */
public class ErrorRecord implements Sortable {
    /**
     * The document id
     */
    public long docId;
    /**
     * The ETRC trace lines
     */
    public String[] etrcLines;
    /**
     * The severity code
     */
    public byte severity;
    /**
     * The retry count
     */
    public int retryCount;
    /**
     * The module id
     */
    public int moduleUid;
    /**
     * The ITRC trace lines
     */
    public String[] itrcLines;
    /**
     * The reserved value
     */
    public int reserved;
    /**
     * The error description
     */
    public String message;
    /**
     * The module document id
     */
    public long moduleDocId;
    /**
     * The java classname
     */
    public String className;
    /**
     * The error time
     */
    public long time;
    /**
     * The code value
     */
    public short code;

    /**
     * Starts with empty strings and two 16-slot trace arrays whose slots stay null, so toString
     * prints them as null entries. The time field keeps its default of zero.
     */
    public ErrorRecord() {
        this.code = 0;
        this.message = "";
        this.className = "";
        this.itrcLines = new String[16];
        this.etrcLines = new String[16];
        this.retryCount = 0;
        this.reserved = 0;
        this.severity = 0;
        this.moduleUid = 0;
        this.moduleDocId = 0;
        this.docId = 0;
    }

    /**
     * Copies the entry's timestamp, code, message, class name, traces and severity, and takes its
     * module id as moduleUid. Retry count, reserved and both document ids start at zero. The trace
     * arrays are assigned by reference, so they are shared with the entry.
     */
    public ErrorRecord(ErrorEntry aSource) {
        this.time = aSource.timestamp;
        this.code = aSource.code;
        this.message = aSource.message;
        this.className = aSource.className;
        this.itrcLines = aSource.internalTrace;
        this.etrcLines = aSource.errorTrace;
        this.retryCount = 0;
        this.reserved = 0;
        this.severity = aSource.severity;
        this.moduleUid = aSource.moduleId;
        this.moduleDocId = 0;
        this.docId = 0;
    }

    /**
     * Orders by time alone: earlier records sort first, and equal times give 0. A null or
     * non-ErrorRecord argument also gives 0. Comparing the longs rather than casting their
     * difference to int keeps the sign right for times that are far apart.
     */
    @Override
    public int compareTo(Object aValue) {
        int theResult = 0;
        if ((aValue != null) && (aValue instanceof ErrorRecord)) {
            ErrorRecord theSource = (ErrorRecord) aValue;
            if (this.time > theSource.time) {
                theResult = 1;
            } else if (this.time < theSource.time) {
                theResult = -1;
            }
        }
        return theResult;
    }

    @Override
    public String toString() {
        StringBuffer theBuffer = new StringBuffer();
        theBuffer.append("errorRecord=[");
        theBuffer.append(' ').append("TIME").append('=').append(this.time).append(';');
        theBuffer.append(' ').append("CODE").append('=').append(this.code).append(';');
        theBuffer.append(' ').append("EMSG").append('=').append(this.message).append(';');
        theBuffer.append(' ').append("ECLS").append('=').append(this.className).append(';');
        theBuffer.append(' ').append("SEVE").append('=').append(this.severity).append(';');
        theBuffer.append(' ').append("MUID").append('=').append(this.moduleUid).append(';');
        theBuffer.append(' ').append("MDID").append('=').append(this.moduleDocId).append(';');
        theBuffer.append(' ').append("DOCID").append('=').append(this.docId).append(';');
        theBuffer.append(' ').append("ETRC").append('=').append('{');
        // An empty trace array prints as an empty pair of braces.
        if (this.etrcLines.length > 0) {
            theBuffer.append(this.etrcLines[0]);
        }
        // After the first line, each further line is preceded by ';', so etrcLines {"a","b","c"}
        // renders as ETRC={a;b;c};.
        for (int i = 1; i < this.etrcLines.length; i++) {
            theBuffer.append(';');
            theBuffer.append(this.etrcLines[i]);
        }
        theBuffer.append('}').append(';');
        theBuffer.append(' ').append("ITRC").append('=').append('{');
        if (this.itrcLines.length > 0) {
            theBuffer.append(this.itrcLines[0]);
        }
        // The internal trace is joined the same way, and the closing brace is followed by ";]" to
        // end the record.
        for (int i = 1; i < this.itrcLines.length; i++) {
            theBuffer.append(';');
            theBuffer.append(this.itrcLines[i]);
        }
        return theBuffer.append('}').append(';').append(']').toString();
    }
}
