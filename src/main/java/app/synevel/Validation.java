package app.synevel;

import cipher.ActionResolver;
import app.dispatch.TextBuilder;
import app.model4.Sortable;
import app.serial.SerialCodec;
import app.util3.StringUtils2;

import java.io.DataInput;

/**
 * Represents conditions and feedback texts to be applied during answer
 * provision
 */
public class Validation implements Sortable {

  /**
   * the condition in encrypted form
   */
  public byte[] text;

  public byte[] extra;

  /**
   * the message text
   */
  public String name;

  /**
   * the position used for ordering
   */
  public short pos;

  /**
   * the type value
   */
  public byte type;

  /**
   * the BACK flag
   */
  public boolean back = false;

  /**
   * Constructs a new instance by reading itself from a stream
   * @param in the stream to read from
   * @param codec the codec to decrypt the message text with
   * @param k the key from which the message key is derived
   */
  public Validation(DataInput in, ActionResolver codec, byte[] k) throws Exception {
    byte[] buf = new byte[3];

    // pos is read first because the message key depends on it.
    pos = (short)SerialCodec.readVarInt(in);
    // The derivation input is 'V' followed by pos in big-endian, for example pos 258 gives bytes
    // 'V',1,2.
    buf[0] = 'V';
    buf[1] = (byte)(pos>>8);
    buf[2] = (byte)pos;
    byte[] j = StringUtils2.concatTwo(k, buf);

    // The field order text, extra, encrypted name, type, back is the wire format.
    text = SerialCodec.readByteArray(in);
    extra = SerialCodec.readByteArray(in);
    // The name is decrypted with the per-position key, so a wrong pos or k yields wrong text or an
    // exception.
    name = codec.transformToString(SerialCodec.readByteArray(in), j);
    type = in.readByte();
    back = in.readBoolean();
  }

  /**
   * Constructs a new instance by importing values
   * @param other the source to import values from
   */
  public Validation(survey.data.Validation other) {
    // Field names swap across types: condition goes to text and the source text goes to extra.
    this.text = other.condition;
    this.extra = other.text;
    this.name = other.message;
    this.type = other.type;
    this.pos = other.position;
    this.back = other.back;
  }

  public Validation() {}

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
    if (o != null && o instanceof Validation) {
      Validation pa = (Validation)o;

      // Ascending by pos; a short difference cannot overflow. Any other type compares as equal.
      return(pos - pa.pos);
    }
    return(0);
  }

  @Override
  public String toString() {
    StringBuffer buf2 = TextBuilder.newBuffer("validation=[ COND=");

    // extra is never printed; the "; TEXT=" label is followed by name.
    TextBuilder.appendBytes(text, buf2, "; TEXT=");
    buf2.append(name).append("; TYPE=").append(type).append("; POS=").append(pos);
    buf2.append("; BACK=").append(back).append(']');

    return(buf2.toString());
  }
}
