package app.masterdata;

import static app.serial.SerialCodec.readByteArray;
import static app.serial.SerialCodec.readVarInt;

import java.io.DataInput;
import java.io.IOException;

import app.dispatch.TextBuilder;
import app.model4.Sortable;

/**
 * Question restriction with condition, expression, target question and
 * position.
 */
public class QuestionRestriction implements Sortable {

	/**
	 * Expression to be evaluated as restriction condition.
	 */
	public byte[] cond;

	/**
	 * Restriction expression.
	 */
	public byte[] expr;

	/**
	 * Number of target question.
	 */
	public short nqid;

	/**
	 * Position, used for ordering.
	 */
	public short pos;

	public QuestionRestriction() {
	}

	/**
	 * Constructor of loadable question restriction.
	 *
	 * @param in
	 *            Binary input stream to be used as source to extract field
	 *            values of this {@link QuestionRestriction}.
	 * @exception IOException
	 * if any has occurred during deserialization.
	 */
	public QuestionRestriction(DataInput in) throws IOException {
		this.cond = readByteArray(in);
		this.expr = readByteArray(in);
		// nqid and pos are cut to 16 bits from the varint values.
		this.nqid = (short) readVarInt(in);
		this.pos = (short) readVarInt(in);
	}

	/**
	 * Copy-constructor.
	 */
	public QuestionRestriction(app.synevel.QuestionRestriction qr) {
		this.cond = qr.cond;
		this.expr = qr.expr;
		this.nqid = qr.nqid;
		this.pos = qr.pos;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compareTo(Object o) {
		// Any object that is null or of another type compares as equal, so sorting only makes
		// sense for lists of restrictions.
		if ((o == null) || !(o instanceof QuestionRestriction)) {
			return 0;
		}
		QuestionRestriction qr = (QuestionRestriction) o;
		// Subtraction of two shorts fits in an int, so this cannot overflow.
		return this.pos - qr.pos;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		StringBuffer sb = TextBuilder.newBuffer("questionrestriction=[ COND=");
		TextBuilder.appendBytes(this.cond,sb,"; EXPR=");
		TextBuilder.appendBytes(this.expr,sb,"; NQID=");
		sb.append(this.nqid).append("; POS=");
		return sb.append(this.pos).append(']').toString();
	}

}
