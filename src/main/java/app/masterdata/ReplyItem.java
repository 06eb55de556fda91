package app.masterdata;

import cipher.ActionResolver;
import app.util3.StringUtils2;

/** One reply entry: key, type and reply text, each encoded with its own derived key. */
public class ReplyItem {

	/** Encoded key text. */
	public byte[] cryptoKey;

	/** Type taken from the answer. */
	public byte type;

	/** Encoded extra bytes. */
	public byte[] payload;

	/** Encoded reply text. */
	public byte[] replyText;

	public short asid;
	public short keyId;

	public ReplyItem() {
	}

	/** Derive a key for one field of one reply. */
	public static byte[] deriveKey(byte[] base, short id, byte type) {
		// Derived key is base followed by 'a', the id high byte, low byte and the field type; e.g.
		// id 0x0102, type 5 appends 'a', 0x01, 0x02, 0x05.
		byte[] out = new byte[] {'a', (byte) (id >> 8), (byte) (id >> 0), type};
		return StringUtils2.concatTwo(base, out);
	}

	/** Describe this ReplyItem (keys dumped as hex). */
	@Override
	public String toString() {
		return new StringBuffer().append("replyitem=[")
				.append("ASID=").append(this.asid).append("; ")
				.append("CKEY=").append(StringUtils2.bytesToHex(this.cryptoKey)).append("; ")
				.append("ATYP=").append(String.valueOf(this.type)).append("; ")
				.append("RTXT=").append(StringUtils2.bytesToHex(this.replyText))
				.append(']').toString();
	}

	public ReplyItem(Answer answer, String keyText, String replyText, byte[] alt, ActionResolver enc, byte[] seed) throws Exception {
		this.asid = answer.answerID;
		this.keyId = answer.position;
		// Each field uses its own type byte (4 key text, 5 reply text, 2 extra bytes) with the
		// same position, so no two fields share a key.
		this.cryptoKey = enc.decryptFromString(keyText, deriveKey(seed, this.keyId, (byte) 4));
		this.replyText = enc.decryptFromString(replyText, deriveKey(seed, this.keyId, (byte) 5));
		this.payload = enc.transform(alt, deriveKey(seed, this.keyId, (byte) 2));
		this.type = answer.attributeType;
	}

}
