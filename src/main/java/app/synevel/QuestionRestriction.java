package app.synevel;

import app.dispatch.TextBuilder;
import app.model4.Sortable;
import app.serial.SerialCodec;

import java.io.DataInput;
import java.io.IOException;

/**
 * Represents a restriction on a question
 */
public class QuestionRestriction implements Sortable {

  /**
   * the NQID value
   */
  public short nqid;

  /**
   * the restriction expression
   */
  public byte[] expr;

  /**
   * the condition controlling its applicability
   */
  public byte[] cond;

  /**
   * the position used for ordering
   */
  public short pos;

  /**
   * Constructs a new instance by reading itself from a stream
   * @param in the stream to read from
   */
  public QuestionRestriction(DataInput in) throws IOException {
    // The read order cond, expr, nqid, pos is the wire format and must match the writer.
    cond = SerialCodec.readByteArray(in);
    expr = SerialCodec.readByteArray(in);
    // Var-ints are cut to short; values outside the short range wrap.
    nqid = (short)SerialCodec.readVarInt(in);
    pos = (short)SerialCodec.readVarInt(in);
  }

  /**
   * Constructs a new instance by importing values from a Restriction
   *
   * @param other the restriction to import values from
   */
  public QuestionRestriction(survey.data.QuestionRestriction other) {
    this.cond = other.condition;
    this.expr = other.expression;
    this.nqid = other.nextQuestionId;
    this.pos = other.position;
  }

  public QuestionRestriction() {}

  /**
   * Returns a value reflecting the order of this instance relative to a
   * specified argument
   *
   * @param o the object to compare with
   *
   * @return a negative, zero or positive value, if &lt;this&gt; is
   * respectively &lt;, = or &gt; than the argument
   */
  @Override
  public int compareTo(Object o) {
    if (o != null && o instanceof QuestionRestriction) {
      QuestionRestriction pa = (QuestionRestriction)o;

      // Orders ascending by pos. The short difference fits in an int, so there is no overflow.
      // Non-matching or null arguments compare as equal.
      return(pos - pa.pos);
    }
    return(0);
  }

  @Override
  public String toString() {
    StringBuffer buf2 = TextBuilder.newBuffer("questionrestriction=[ COND=");

    // The label passed to appendBytes is the one written after the bytes, which is why each call
    // carries the next field's name.
    TextBuilder.appendBytes(cond, buf2, "; EXPR=");
    TextBuilder.appendBytes(expr, buf2, "; NQID=");
    buf2.append(nqid).append("; POS=").append(pos).append(']');

    return(buf2.toString());
  }
}
