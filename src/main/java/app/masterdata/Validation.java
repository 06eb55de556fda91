package app.masterdata;

import static app.serial.SerialCodec.readByteArray;
import static app.serial.SerialCodec.readVarInt;

import java.io.DataInput;
import java.util.Hashtable;

import cipher.ActionResolver;
import app.dispatch.TextBuilder;
import app.model4.Sortable;
import app.util3.StringUtils2;

/**
 * Validation with condition, text, type and position.
 */
public class Validation implements Sortable {

	public boolean back = false;

	/**
	 * Expression whose value is evaluated as validation condition.
	 */
	public byte[] cond;

	public byte[] extra;

	/**
	 * Text resolved from the stored bytes.
	 */
	public String text;

	/**
	 * Type of validation.
	 */
	public byte type;

	/**
	 * Position, used for ordering.
	 */
	public short pos;

	public Hashtable table;

	/** Deserializing constructor. */
	public Validation(DataInput in, ActionResolver resolver, byte[] salt)
			throws Exception {
		this.pos = (short) readVarInt(in);
		// The text is resolved with salt followed by 'V' and the 16-bit pos, written high byte
		// first, so pos must be read before the text. For example, pos 258 gives 'V', 0x01, 0x02.
		byte[] ptr = {
				(byte) 'V',
				(byte) (this.pos >> 8),
				(byte) (this.pos)
		};
		byte[] copyOfSalt = StringUtils2.concatTwo(salt, ptr);
		// The read order below (cond, extra, text, type, back) is the stored layout and must not
		// be reordered.
		this.cond = readByteArray(in);
		this.extra = readByteArray(in);
		this.text = resolver.transformToString(readByteArray(in), copyOfSalt);
		this.type = in.readByte();
		this.back = in.readBoolean();
	}

	@Override
	public int compareTo(Object o) {
		// Null and foreign objects compare as equal, so ordering only makes sense among Validation
		// objects.
		if ((o == null) || !(o instanceof Validation)) {
			return 0;
		}
		Validation v = (Validation) o;
		return this.pos - v.pos;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuffer sb = TextBuilder.newBuffer("validation=[ COND=");
		TextBuilder.appendBytes(this.cond,sb,"; TEXT=");
		sb.append(this.text).append("; TYPE=");
		sb.append(this.type).append("; POS=");
		sb.append(this.pos).append("; BACK=");
		sb.append(this.back).append(']');
		return sb.toString();
	}

	public Validation() {
	}

	/** Copy-constructor. */
	public Validation(app.synevel.Validation v) {
		// cond takes the source's text field and text takes its name field, following the field
		// names of the synevel type.
		this.cond = v.text;
		this.extra = v.extra;
		this.text = v.name;
		this.type = v.type;
		this.pos = v.pos;
		this.back = v.back;
	}

}
