/*
 * Builds a Reply either from question numbers, pid values and a blob of concatenated records, or
 * by copying another Reply. The blob is split into recordCount byte arrays with SerialCodec, and
 * toBytes writes those arrays back in the same order but without their count, so a reader must
 * know the count separately.
 */
package app.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import app.masterdata.Reply;

import app.serial.SerialCodec;

public class ReplyQuestion extends Reply {

	public ReplyQuestion(short questionNr, short qetnr, int recCount,
			byte[][] pidValues, byte[] ranBlockUnblockEncrypted, Long misPer,
			byte[] cryptKeyEncrypted) throws IOException {
		// set question numbers
		this.qnum = questionNr;
		this.qctn = qetnr;
		// set the number of records
		this.recordCount = recCount;

		// copy the pid values
		System.arraycopy(pidValues, 0, this.pidValues, 0, pidValues.length);
		// One slot per expected record; the loop reads exactly recordCount arrays and ignores any
		// bytes left after them.
		this.recordData = new byte[this.recordCount][];
		ByteArrayInputStream is = new ByteArrayInputStream(ranBlockUnblockEncrypted);
		DataInputStream ds = new DataInputStream(is);
		// read each record from the stream
		for (int i = 0; i < this.recordCount; i++) {
			this.recordData[i] = SerialCodec.readByteArray(ds);
		}
		this.invalidated = misPer;
		this.payload = cryptKeyEncrypted;
	}

	public ReplyQuestion(Reply reply) {
		super(reply,false);
	}

	public byte[] toBytes() throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		for (int i = 0; i < recordData.length; i++) {
			SerialCodec.writeByteArray(recordData[i], dos);
		}
		
		return bos.toByteArray();
	}

}
