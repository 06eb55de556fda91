/*
 * Fills an ErrorRecord from a binary stream, reading its fields in a fixed order that the writer
 * of the data must match exactly.
 */
package app.codec;

import java.io.DataInput;
import java.io.IOException;

import app.masterdata.ErrorRecord;

import app.serial.SerialCodec;

public final class ErrorEntry extends ErrorRecord {

	public void readFields(DataInput input) throws IOException {
		this.timestamp = SerialCodec.readVarLong(input);
		this.moduleId = SerialCodec.readVarInt(input);
		this.code = (short) SerialCodec.readVarInt(input);
		this.message = SerialCodec.readString(input);
		this.className = SerialCodec.readString(input);
		this.severity = input.readByte();
		// read the arrays
		for (int i = 0; i < internalTrace.length; i++) {
			// The array lengths set elsewhere, not any count in the stream, decide how many
			// strings are read, so writer and reader must agree on them.
			this.internalTrace[i] = SerialCodec.readString(input);
		}
		for (int i = 0; i < errorTrace.length; i++) {
			this.errorTrace[i] = SerialCodec.readString(input);
		}
	}
}
