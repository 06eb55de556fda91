/*
 * Holds one error occurrence with its code, message, class name, severity, module and document
 * ids, and two fixed 16-slot trace arrays. It is filled from an ErrorEntry or field by field, with
 * addErrorTrace appending error traces, and is then written as a framed binary record. compareTo
 * orders records by timestamp alone, and toString gives a one-line key=value summary.
 */
package app.masterdata;

import app.codec.ErrorEntry;
import app.serial.SerialCodec;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import app.model4.Sortable;

public class ErrorRecord implements Sortable {

  public long timestamp;

  public short code = 0;

  public String message = "";

  public String className = "";

  public byte severity = 0;

  public int moduleId = 0;

  public long moduleDataId = 0;

  public long documentId = 0;

  /**
   * write and addErrorTrace index up to slot 15, so any replacement array needs at least 16
   * elements.
   */
  public String[] internalTrace = new String[16];

  public String[] errorTrace = new String[16];

  public int reserved = 0;

  public int errorTraceCount = 0;

  public ErrorRecord() {
    super();
  }

  /**
   * Fields are assigned by reference, so the trace arrays are shared with the ErrorEntry.
   */
  public ErrorRecord(ErrorEntry pata) {
    super();
    this.timestamp = pata.timestamp;
    this.code = pata.code;
    this.message = pata.message;
    this.className = pata.className;
    this.internalTrace = pata.internalTrace;
    this.errorTrace = pata.errorTrace;
    this.reserved = pata.reserved;
    this.errorTraceCount = pata.errorTraceCount;
    this.severity = pata.severity;
    this.moduleId = pata.moduleId;
    this.moduleDataId = pata.moduleDataId;
    this.documentId = pata.documentId;
  }

  public void addErrorTrace(String trace) {
    // After 16 traces, further calls are ignored silently.
    if (errorTraceCount < 16) {
      errorTrace[errorTraceCount++] = trace;
    }
  }

  /**
   * Marker byte 20 opens the record and 21 closes it; reserved and errorTraceCount are not
   * written.
   */
  public void write(final DataOutput out) throws IOException {
    out.writeByte(20);
    SerialCodec.writeVarLong(timestamp, out);
    SerialCodec.writeVarInt(code, out);
    SerialCodec.writeString(message, out);
    SerialCodec.writeString(className, out);
    out.writeByte(severity);
    SerialCodec.writeVarInt(moduleId, out);
    SerialCodec.writeVarLong(moduleDataId, out);
    SerialCodec.writeVarLong(documentId, out);
    // All 16 slots of each array are written regardless of errorTraceCount.
    for (int i = 0; i < 16; i++) {
      SerialCodec.writeString(internalTrace[i], out);
    }
    for (int i = 0; i < 16; i++) {
      SerialCodec.writeString(errorTrace[i], out);
    }
    out.writeByte(21);
  }

  @Override
  public int compareTo(final Object o) {
    // Null or non-ErrorRecord arguments compare as equal; otherwise timestamps decide, e.g. 100
    // against 250 gives -1.
    if ((o == null) || !(o instanceof ErrorRecord)) {
      return 0;
    }
    final ErrorRecord anotherEntry = (ErrorRecord) o;
    if (timestamp > anotherEntry.timestamp) {
      return 1;
    } else if (timestamp < anotherEntry.timestamp) {
      return -1;
    }
    return 0;
  }

  @Override
  public String toString() {
    // Only the separator's first character is replaced, so with a backslash separator a message
    // a\b prints as a/b, and with a slash separator nothing changes.
    final String LSEP = File.separator;
    StringBuffer base = new StringBuffer();
    base.append("errorRecord=[");
    base.append(' ');
    base.append("TIME").append('=');
    base.append(timestamp);
    base.append(';');
    base.append(' ');
    base.append("CODE").append('=');
    base.append(code);
    base.append(';');
    base.append(' ');
    base.append("EMSG").append('=');
    base.append(message == null ? null : message.replace(LSEP.charAt(0), '/'));
    base.append(';');
    base.append(' '); // class name
    base.append("ECLS").append('=');
    base.append(className);
    base.append(';');
    base.append(' '); // severity
    base.append("SEVE").append('=');
    base.append(severity);
    base.append(';');
    base.append(' '); // module id
    base.append("MUID").append('=');
    base.append(moduleId);
    base.append(';');
    base.append(' '); // module data id
    base.append("MDID").append('=');
    base.append(moduleDataId);
    base.append(';');
    base.append(' '); // document id
    base.append("DOCID").append('=');
    base.append(documentId);
    base.append(';');
    base.append(' '); // error trace
    base.append("ETRC").append('=');
    base.append('{');
    // Slots are joined with ';' inside braces, and unfilled slots print as null.
    base.append(errorTrace[0]);
    for (int i = 1; i < errorTrace.length; i++) {
      base.append(';');
      base.append(errorTrace[i]);
    }
    base.append('}');
    base.append(';');
    base.append(' '); // internal trace
    base.append("ITRC").append('=');
    base.append('{');
    base.append(internalTrace[0]);
    for (int i = 1; i < internalTrace.length; i++) {
      base.append(';');
      base.append(internalTrace[i]);
    }
    base.append('}');
    base.append(';');
    base.append(']');
    return base.toString();
  }

}
