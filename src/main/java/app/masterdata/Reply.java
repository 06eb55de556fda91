package app.masterdata;

import static app.serial.SerialCodec.readByteArray;
import static app.serial.SerialCodec.readDate;
import static app.serial.SerialCodec.readVarInt;
import static app.serial.SerialCodec.writeByteArray;
import static app.serial.SerialCodec.writeDate;
import static app.serial.SerialCodec.writeVarInt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import crypto.BlockCipher;
import app.dispatch.TextBuilder;
import app.error.AppException;
import entries.BlockRecord;
import app.util3.StringUtils2;

/**
 * A chunk of reply data: pid values, per-record data and an encrypted record
 * list.
 * 
 * @see ReplyItem
 */
public class Reply {

	/**
	 * Question number of this reply.
	 */
	public short qnum;

	public short qctn;

	public short qcta;

	public short pnum;

	public Date date;
	public short nnum;
	public final byte[][] pidValues = new byte[64][];
	public int recordCount;
	public byte[] payload;
	public byte[][] recordData;
	public Long invalidated;
	public ReplyItem[] records;

	public static byte[][] parsePids(String encoded) {
		byte[][] parsed = new byte[64][];
		// Each entry has the form "<pid>K<value>V". A string whose pid is not below 64 goes out of
		// bounds, and input without the K and V markers throws in substring.
		for (String remaining = encoded.trim(); remaining.length() > 0;) {
			int separatorIndex = remaining.indexOf('K');
			int valueIndex = remaining.indexOf('V');
			String pidRaw = remaining.substring(0, separatorIndex);
			String valueRaw = remaining.substring(separatorIndex + 1, valueIndex);
			parsed[(int) StringUtils2.stringToLong(pidRaw)] = StringUtils2.stringToBytes(valueRaw);
			remaining = remaining.substring(valueIndex + 1);
		}
		return parsed;
	}

	public static boolean matchPids(long filterMask, byte[][] expected, byte[][] actual) {
		for (int i = 0; i < 64; i++) {
			// Slots that are equal, including both null as far as bytesEqual treats them so,
			// always match.
			if (StringUtils2.bytesEqual(expected[i], actual[i])) {
				continue;
			}
			// A differing slot only fails the match when its bit is set in filterMask; for
			// example, mask 0x5 checks pids 0 and 2.
			if ((filterMask & (1L << i)) == 0) {
				continue;
			}
			return false;
		}
		return true;
	}

	/**
	 * Constructor of <b><code>Reply</code></b>.
	 * 
	 * @param qctn QCTN.
	 * @param qcta QCTA.
	 * @param qnum Question number of this Reply.
	 * @param pnum PNUM.
	 * @param nnum NNUM.
	 * @param date Date written into the encrypted part.
	 * @param pids Array of pid values of this reply.
	 * @param recordsList Records of this reply.
	 * @param engine Is used for encryption of record list.
	 * @throws IOException
	 */
	public Reply(short qctn, short qcta, short qnum, short pnum, short nnum,
			Date date, byte[][] pids, ReplyItem[] recordsList,
			BlockCipher engine) throws IOException {
		this.qnum = qnum;
		this.qctn = qctn;
		// Only the pids are copied into this object's own array; the record payloads are
		// referenced, not copied.
		System.arraycopy(pids, 0, this.pidValues, 0, pids.length);
		this.recordCount = recordsList.length;
		this.recordData = new byte[this.recordCount][];
		for (int i = 0; i < this.recordCount; i++) {
			this.recordData[i] = recordsList[i].payload;
		}
		this.pnum = pnum;
		this.nnum = nnum;
		this.qcta = qcta;
		this.date = date;
		this.records = recordsList;
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(512);
		DataOutputStream dataStream = new DataOutputStream(byteStream);
		// This layout must match the read order in unpack: pnum, nnum, qcta, date, then per record
		// asid, keyId, cryptoKey, type and replyText.
		writeVarInt(this.pnum, dataStream);
		writeVarInt(this.nnum, dataStream);
		writeVarInt(this.qcta, dataStream);
		writeDate(this.date, dataStream);
		for (int i = 0; i < this.recordCount; i++) {
			ReplyItem current = this.records[i];
			writeVarInt(current.asid, dataStream);
			writeVarInt(current.keyId, dataStream);
			writeByteArray(current.cryptoKey, dataStream);
			dataStream.writeByte(current.type);
			writeByteArray(current.replyText, dataStream);
		}
		this.payload = engine.encrypt(byteStream.toByteArray());
	}

	/**
	 * Constructor of <b><code>Reply</code></b>.
	 * 
	 * @param rec
	 *            Record; must be a {@link BlockRecord}.
	 */
	public Reply(app.synevel.Reply rec) {
		this.qnum = rec.qnum;
		this.qctn = rec.qctn;
		System.arraycopy(rec.pids, 0, this.pidValues, 0, rec.pids.length);
		// This cast throws ClassCastException for any record that is not a BlockRecord.
		BlockRecord block = (BlockRecord) rec;
		// recordCount has to match the length of recordData, because unpack indexes recordData
		// once for each record.
		this.recordCount = block.nnumCount;
		this.recordData = rec.answers;
		this.invalidated = block.inval;
		this.payload = rec.data;
	}

	/**
	 * Constructor of <b><code>Reply</code></b>. It creates a copy of the
	 * specified instance; the pid values are copied into a new array, the
	 * other arrays are shared.
	 * 
	 * @param srcReply
	 *            A <i>Reply</i> which is to be copied.
	 * @param deleteDisinct
	 *            If true the invalidation value is not copied.
	 */
	public Reply(Reply srcReply, boolean deleteDisinct) {
		this.qnum = srcReply.qnum;
		this.qctn = srcReply.qctn;
		this.recordCount = srcReply.recordCount;
		this.recordData = srcReply.recordData;
		if (deleteDisinct) {
			this.invalidated = null;
		} else {
			this.invalidated = srcReply.invalidated;
		}
		System.arraycopy(srcReply.pidValues, 0, this.pidValues, 0,
				srcReply.pidValues.length);
		this.payload = srcReply.payload;
	}

	public Reply() {
	}

	/**
	 * Check if this Reply is valid.
	 * 
	 * @return It is returned true if this Reply is valid.
	 */
	public boolean isValid() {
		return this.invalidated == null;
	}

	/**
	 * @param disMask
	 * @param page_ids
	 * @return true if no pid selected by the mask differs
	 */
	public boolean matches(long disMask, byte[][] page_ids) {
		return matchPids(disMask, page_ids, this.pidValues);
	}

	/**
	 * Deserialize contained list of records.
	 * 
	 * @param engine
	 *            Used for decryption of the record list.
	 * @exception AppException
	 *                If the encrypted part cannot be read.
	 */
	public void unpack(BlockCipher engine) throws AppException {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(engine
					.decrypt(this.payload));
			DataInputStream dais = new DataInputStream(bais);
			this.pnum = (short) readVarInt(dais);
			this.nnum = (short) readVarInt(dais);
			this.qcta = (short) readVarInt(dais);
			this.date = readDate(dais);
			// The record count comes from the clear header, not from the encrypted part, so a
			// mismatch between them surfaces as an AppException.
			this.records = new ReplyItem[this.recordCount];
			for (int i = 0; i < this.recordCount; i++) {
				ReplyItem rec = new ReplyItem();
				rec.asid = (short) readVarInt(dais);
				rec.keyId = (short) readVarInt(dais);
				rec.cryptoKey = readByteArray(dais);
				rec.type = dais.readByte();
				rec.replyText = readByteArray(dais);
				// Each record's payload is taken from the clear per-record data at the same index.
				rec.payload = this.recordData[i];
				this.records[i] = rec;
			}
		} catch (Exception e) {
			throw new AppException((short) 15, engine, e, (byte) 3);
		}
	}

	/**
	 * Writes this block to the stream.
	 * 
	 * @param dos
	 *            Output to write to.
	 * @return Calculated size.
	 */
	public int writeTo(DataOutput dos) throws IOException {
		writeVarInt(this.qnum, dos);
		writeVarInt(this.qctn, dos);
		writeVarInt(this.recordCount, dos);
		// The returned size is an estimate: a fixed 80 plus the raw lengths of the arrays, which
		// ignores the length prefixes and the varint sizes.
		int sizeBuffer = 80;
		for (int i = 0; i < 64; i++) {
			byte[] element = this.pidValues[i];
			// Every slot is written with its index, and the byte 64 after the loop marks the end
			// of the pid list.
			dos.writeByte((byte) i);
			writeByteArray(element, dos);
			sizeBuffer += element == null ? 0 : element.length;
		}
		dos.writeByte(64);
		for (int i = 0; i < this.recordCount; i++) {
			byte[] element = this.recordData[i];
			writeByteArray(element, dos);
			sizeBuffer += element == null ? 0 : element.length;
		}
		writeByteArray(this.payload, dos);
		// This throws if payload is null.
		return sizeBuffer + this.payload.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer buff = TextBuilder.newBuffer("reply=[");
		buff.append("QNUM=").append(this.qnum);
		buff.append("; PNUM=").append(this.pnum);
		buff.append("; NNUM=").append(this.nnum);
		buff.append("; QCTN=").append(this.qctn);
		buff.append("; QCTA=").append(this.qcta);
		buff.append("; INVAL=").append(this.invalidated);
		if (this.pidValues != null) {
			for (int i = 0; i < 64; i++) {
				byte[] elem = this.pidValues[i];
				if (elem != null) {
					buff.append("; PID").append(i).append('=');
					buff.append(StringUtils2.bytesToString(elem));
				}
			}
		}
		return buff.append(']').toString();
	}

	/**
	 * Encodes the set pid values as a sequence of "pid K value V" entries,
	 * readable by {@link #parsePids(String)}.
	 * 
	 * @return Encoded pid values.
	 */
	public String encode() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 64; i++) {
			// Null slots are left out, and parsePids leaves those slots null again.
			byte[] x = this.pidValues[i];
			if (x != null) {
				sb.append(StringUtils2.intToString(i)).append("K");
				sb.append(StringUtils2.bytesToString(x)).append("V");
			}
		}
		return sb.toString();
	}

}
